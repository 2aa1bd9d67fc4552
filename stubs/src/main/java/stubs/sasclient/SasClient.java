/*
 * Stand-in for the SAS client that drives GridRunner (an outside program). It listens on a
 * local port, starts GridRunner with the command given as its arguments plus "-port <port>"
 * (GridRunner's output goes to gridrunner.log), sends each command it reads from standard
 * input, one a line, framed as GridRunner reads them (4-byte big-endian length, then the
 * text), and prints each reply. It stops after the reply to [TERM] or at the end of input.
 */
package stubs.sasclient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SasClient {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> command = new ArrayList<>(Arrays.asList(args));
            command.add("-port");
            command.add(Integer.toString(server.getLocalPort()));
            Process runner = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("gridrunner.log")).start();
            server.setSoTimeout(60000);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                System.out.println(read(in));
                BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    byte[] text = line.trim().getBytes(StandardCharsets.UTF_8);
                    out.write(ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array());
                    out.flush();
                    System.out.println(read(in));
                    if (line.trim().startsWith("[TERM]")) {
                        break;
                    }
                }
            }
            if (!runner.waitFor(30, TimeUnit.SECONDS)) {
                runner.destroy();
            }
        }
    }

    private static String read(DataInputStream in) throws Exception {
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
