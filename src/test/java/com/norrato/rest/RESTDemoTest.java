/*
 * Starts stubs/NorratoServer.java in a separate java process on a free local port and points
 * RESTDemo at it through the norrato.server system property. It then checks the full printed
 * result for a small text file, and that an argument that is neither a file nor a URL prints
 * nothing. The server process is stopped in a finally block, so it does not outlive a failed
 * assertion.
 */
package com.norrato.rest;

import static com.norrato.Capture.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RESTDemoTest {

    @Test
    public void printsTheServiceResultForAFileAndSkipsOtherInput() throws Throwable {
        int port;
        // Binding port 0 lets the operating system choose a free port. The socket is closed again
        // so the server process can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The basedir property points at the project root. Without it, the path falls back to two
        // levels above the working directory.
        File stub = new File(System.getProperty("basedir", "../.."), "stubs/NorratoServer.java");
        // inheritIO sends the server's own output to the test log.
        Process server = new ProcessBuilder(java, stub.getPath(), String.valueOf(port)).inheritIO().start();
        try {
            // Polls every 100 ms for up to 300 tries, about 30 seconds. It fails early if the
            // process has already exited.
            for (int tries = 0; !listening(port); tries++) {
                assertTrue("the stand-in did not start", tries < 300 && server.isAlive());
                Thread.sleep(100);
            }
            // Must be set before RESTDemo.main runs.
            System.setProperty("norrato.server", "http://127.0.0.1:" + port + "/norrato/json/");
            final File input = new File("rest-input.txt");
            Files.asCharSink(input, Charsets.UTF_8).write("Alice Walker met Bob Jones in Paris. Nobody else came.");

            String out = stdout(() -> RESTDemo.main(new String[] {input.getPath()}));
            // "Nobody" counts as a name because it starts with a capital letter. Only the first
            // sentence holds two names, so it yields the single relation, linking the first two
            // names by the words between them.
            assertEquals("Document: rest-input.txt\nText:\nAlice Walker met Bob Jones in Paris. Nobody else came.\n"
                    + "  Entities: \n    Entity:<NAME, Alice Walker>\n    Entity:<NAME, Bob Jones>\n"
                    + "    Entity:<NAME, Paris>\n    Entity:<NAME, Nobody>\n  Relations: \n"
                    + "    Relation:<generic>: RelationArg:<role1, Alice Walker>: , RelationArg:<pred, met>: , "
                    + "RelationArg:<role2, Bob Jones>: \n", out);
            assertEquals("", stdout(() -> RESTDemo.main(new String[] {"neither-a-file-nor-a-url"})));
        } finally {
            server.destroy();
        }
    }

    /**
     * Returns true as soon as a TCP connection to the port succeeds, i.e. once the server is
     * accepting connections.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }
}
