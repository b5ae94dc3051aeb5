package com.norrato;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;

import org.junit.function.ThrowingRunnable;

/**
 * Test helper: runs a program's main and returns what it printed on standard output.
 */
public class Capture {

    public static String stdout(ThrowingRunnable program) throws Throwable {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString("UTF-8");
    }

    /** The path of a file under src/test/resources. */
    public static String resource(String name) throws URISyntaxException {
        return new File(Capture.class.getResource("/" + name).toURI()).getPath();
    }

    /** A file's whole text, read as UTF-8. */
    public static String read(File file) throws IOException {
        return Files.asCharSource(file, Charsets.UTF_8).read();
    }
}
