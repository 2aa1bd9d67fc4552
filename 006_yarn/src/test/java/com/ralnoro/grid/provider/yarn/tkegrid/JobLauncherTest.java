/*
 * Runs the tkegrid JobLauncher and GridRunner against the class's one-node local YARN cluster.
 * Jobs are URL-encoded JSON application specs whose AM command runs a shell command through the
 * tkegrid AppMaster. Each run appends its command to a temporary file and copies its token file
 * beside it, so a test can count runs and inspect tokens. The GridRunner tests play the client:
 * they listen on a loopback port, let GridRunner connect out to it, and exchange length-prefixed
 * messages through send and read.
 */
package com.ralnoro.grid.provider.yarn.tkegrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.grid.provider.yarn.LocalYarn;

public class JobLauncherTest {

    @ClassRule
    public static LocalYarn yarn = new LocalYarn("tkegrid");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void deleteTheUploadedClasses() throws Exception {
        // JobLauncher uploads the classes folder to /tmp/SASGrid under the user, its date and size, which builds keep
        File classes = new File(JobLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The jar name is rebuilt here from the short user name and the classes folder's
        // lastModified and length; fullyDelete does not throw when no such file exists.
        FileUtil.fullyDelete(new File("/tmp/SASGrid/sas.grid.provider.yarn." + UserGroupInformation.getCurrentUser().getShortUserName()
                + "." + classes.lastModified() + "." + classes.length() + ".jar"));
    }

    // the AM runs the command with its environment; exit 0 succeeds,
    // exit 3 with --app_retries 1 runs twice and then fails
    @Test
    public void runsTheCommandAndRetriesAFailure() throws Exception {
        File runs = folder.newFile("runs");
        JobLauncher launcher = new JobLauncher();
        // Both jobs are submitted before either is awaited, so their runs may append to the shared
        // runs file in any order. The second spec drops its name by removing the URL-encoded name
        // field, because job returns the JSON already encoded.
        ApplicationId ok = launcher.submit(job("exit 0", runs, 0), false);
        // the second job's JSON names no application: it gets the default name, not the first job's
        ApplicationId bad = launcher.submit(job("exit 3", runs, 1).replace(encode("\"application-name\":\"exit 3\","), ""), false);

        // A job still running after 120 seconds reports UNDEFINED as its final status, so a
        // timeout fails here rather than hanging.
        assertEquals(FinalApplicationStatus.SUCCEEDED, yarn.waitForEnd(ok, 120000).getFinalApplicationStatus());
        assertEquals(FinalApplicationStatus.FAILED, yarn.waitForEnd(bad, 120000).getFinalApplicationStatus());
        assertEquals("SASGrid", yarn.client.getApplicationReport(bad).getName());
        List<String> lines = Files.readAllLines(runs.toPath());
        // Sorting makes the order of runs irrelevant: one line from the first job and two from the
        // retried second give exit 0, exit 3, exit 3.
        lines.sort(null);
        assertEquals(Arrays.asList("exit 0", "exit 3", "exit 3"), lines);
        // the command's container gets the AM's tokens, but not the AM-RM token
        Credentials tokens = Credentials.readTokenStorageFile(new File(runs + ".tokens"), yarn.cluster.getConfig());
        // Both jobs copy to the same runs.tokens, so the file holds the tokens of whichever run
        // copied last; the message lists every token if the check fails.
        assertFalse(tokens.getAllTokens().toString(),
                tokens.getAllTokens().stream().anyMatch(token -> token.getKind().equals(AMRMTokenIdentifier.KIND_NAME)));
    }

    // GridRunner answers the SAS client's commands on its socket
    @Test
    public void gridRunnerAnswersTheClientsCommands() throws Exception {
        // Port 0 takes a free port and a backlog of 1 is enough for the single GridRunner, which
        // is given the port as a string and connects to this socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread runner = new Thread(() -> new GridRunner().run(Integer.toString(server.getLocalPort())));
            runner.start();
            // Without this timeout, accept would block forever if GridRunner never connects; it
            // throws after 60 seconds instead.
            server.setSoTimeout(60000);
            try (Socket client = server.accept()) {
                client.setSoTimeout(60000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                // GridRunner sends [DONE] on connecting, before it receives any command.
                assertEquals("[DONE]", read(in));
                assertEquals("[DONE]", send(out, in, "[INIT] [OPTIONS]:\"\" [TIMEOUT]:\"-1\""));
                // sleep 600 keeps the job running long enough for KILLJOB to find it alive.
                String started = send(out, in, "[STARTJOB] [JOBJSON]:\"" + job("sleep 600", folder.newFile(), 0) + "\" [FLAGS]:\"0\"");
                assertTrue(started, started.matches("\\[DONE\\] \\[JOBID\\]:\"application_\\d+_\\d+\""));
                // The greedy pattern keeps only the last quoted value: [DONE]
                // [JOBID]:"application_1_0001" becomes application_1_0001.
                String id = started.replaceAll(".*:\"(.*)\"", "$1");
                assertEquals("[DONE]", send(out, in, "[KILLJOB] [JOBID]:\"" + id + "\""));
                assertEquals(YarnApplicationState.KILLED,
                        yarn.waitForEnd(ConverterUtils.toApplicationId(id), 60000).getYarnApplicationState());

                // a message that comes in two pieces is read whole
                byte[] text = "[NOSUCH]".getBytes(StandardCharsets.UTF_8);
                // The 8-byte buffer holds the length prefix, which says 8, and only the first 4
                // text bytes, [NOS; the remaining UCH] follows separately.
                out.write(ByteBuffer.allocate(8).putInt(text.length).put(text, 0, 4).array());
                out.flush();
                Thread.sleep(500); // not an assertion: GridRunner gets the first piece alone
                out.write(text, 4, 4);
                out.flush();
                assertEquals("[ERROR]:\"Invalid command >[NOSUCH<\"", read(in));
                // after a job of the session, a job without a command is still refused
                String noCommand = encode("{\"application-name\":\"nothing\",\"queue\":\"default\"}");
                // This JSON has no am-container-spec, so there is no command to run.
                assertTrue(send(out, in, "[STARTJOB] [JOBJSON]:\"" + noCommand + "\" [FLAGS]:\"0\"").startsWith("[ERROR]"));
                // TERM ends GridRunner's loop, which is what lets the join below finish.
                assertEquals("[DONE]", send(out, in, "[TERM]"));
            }
            runner.join(30000);
            assertFalse(runner.isAlive());
        }
    }

    // the client's close, without TERM, ends GridRunner
    @Test
    public void gridRunnerEndsWhenTheClientCloses() throws Exception {
        // A one-element array lets the handler lambda record the exception, since a lambda cannot
        // assign a local variable.
        Throwable[] escaped = new Throwable[1];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread runner = new Thread(() -> new GridRunner().run(Integer.toString(server.getLocalPort())));
            runner.setUncaughtExceptionHandler((thread, e) -> escaped[0] = e);
            runner.start();
            server.setSoTimeout(60000);
            try (Socket client = server.accept()) {
                // The socket closes as soon as the greeting is read, with no TERM sent.
                assertEquals("[DONE]", read(new DataInputStream(client.getInputStream())));
            }
            runner.join(30000);
            assertFalse(runner.isAlive());
            // String.valueOf puts the escaped exception, or "null", into the failure message.
            assertNull(String.valueOf(escaped[0]), escaped[0]);
        }
    }

    // the encoded job JSON: the AM runs sh -c 'echo <command> >> $RUNS; cp <its tokens> $RUNS.tokens; <command>'
    // with RUNS from --app_cmd_env
    private static String job(String command, File runs, int retries) throws Exception {
        // {{JAVA_HOME}} and <LOG_DIR> are markers the NodeManager expands in a container command.
        // The sh -c argument is encoded separately so that its spaces and quotes travel as one
        // --app_cmd_args value; the whole JSON is then encoded again.
        String amCommand = "{{JAVA_HOME}}/bin/java com.ralnoro.grid.provider.yarn.tkegrid.AppMaster --app_command /bin/sh"
                + " --app_cmd_args " + encode("-c 'echo " + command + " >> $RUNS; cp $HADOOP_TOKEN_FILE_LOCATION $RUNS.tokens; " + command + "'")
                + " --app_cmd_env RUNS=" + runs + " --app_retries " + retries + " --app_memory 256"
                + " 1><LOG_DIR>/AppMaster.stdout 2><LOG_DIR>/AppMaster.stderr";
        return encode("{\"application-name\":\"" + command + "\",\"queue\":\"default\",\"resource\":{\"memory\":256},"
                + "\"am-container-spec\":{\"commands\":{\"command\":\"" + amCommand + "\"}}}");
    }

    private static String encode(String text) throws Exception {
        // URLEncoder writes a space as +, and a literal + is already %2B, so the replace turns
        // only spaces into %20: "exit 0" becomes exit%200.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    // a message framed as GridRunner reads and writes them: 4-byte big-endian length, then the text
    private static String send(OutputStream out, DataInputStream in, String msg) throws Exception {
        byte[] text = msg.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer is big-endian by default, so "[TERM]" goes out as 00 00 00 06 followed by its
        // 6 bytes.
        out.write(ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array());
        out.flush();
        return read(in);
    }

    private static String read(DataInputStream in) throws Exception {
        // readFully blocks until the whole length has arrived, and it throws EOFException if the
        // stream ends before then.
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
