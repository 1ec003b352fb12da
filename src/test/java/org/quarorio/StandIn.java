/*
 * Launches a local HTTP site from the stubs folder at most once per JVM and waits until its port
 * accepts connections. On every call it also resets the working folder to a known state.
 * runWithInput then calls Main.main in the same JVM, with the standard streams swapped for
 * in-memory ones. Tests that need the site or the copied templates must call start first. The
 * redirection changes the global System streams, so runs must not overlap.
 */
package org.quarorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Starts the stand-in manga site from stubs/ once, lays its templates in the tests' working folder
 * (target/work) and runs Main there, returning what it printed.
 */
public class StandIn {
    public static final String SITE = "http://127.0.0.1:8765";
    /**
     * Resolved from the basedir system property when the build sets it, otherwise from two folders
     * above the working directory.
     */
    public static final File STUBS = new File(System.getProperty("basedir", "../.."), "stubs");
    /**
     * Holds the single child process shared by every test class; it stays null until the first
     * start.
     */
    private static Process process;

    /**
     * Synchronized so that two test classes starting at once cannot launch two servers on the same
     * port or race on the check below.
     */
    public static synchronized void start() throws Exception {
        if (process == null) {
            String java = System.getProperty("java.home") + "/bin/java";
            // Passing a .java file to the java launcher runs it in source-file mode, so the site
            // needs no separate compile step; port 8765 here must agree with SITE.
            process = new ProcessBuilder(java, new File(STUBS, "MangaSite.java").getPath(), "8765", "reader", "secret",
                    new File(STUBS, "site").getPath()).inheritIO().start();
            // Kills the child when the test JVM exits, so no server is left holding the port.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls the port every 100 ms; after about 150 failed tries (roughly 15 seconds) the
            // last connection error is rethrown and the test fails.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", 8765)) {
                    break;
                } catch (IOException e) {
                    if (i > 150) throw e;
                    Thread.sleep(100);
                }
            }
        }
        // Runs on every call, even when the server is already up, so each test starts without
        // databases, config, downloads, logs or parsers left by an earlier one.
        for (String name : new String[]{"mw.sqlite", "other.sqlite", "config.properties", "downloads", "logs", "parsers", "bad.json"})
            FileUtils.deleteQuietly(new File(name));
        // FileUtils.copyFile creates missing parent folders, which the parsers folder needs after
        // the delete above.
        FileUtils.copyFile(new File(STUBS, "site.json"), new File("site.json"));
        FileUtils.copyFile(new File(STUBS, "parsers/127.0.0.1.json"), new File("parsers/127.0.0.1.json"));
    }

    /** Runs Main with the given standard input; returns standard output and error together. */
    public static String runWithInput(String stdin, String... args) throws Exception {
        // The originals are kept so the finally block can put them back even if Main throws.
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, with standard output and error sharing one buffer, keeps both streams
        // interleaved in the order Main wrote them.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        // If Main throws, the streams are still restored and the exception propagates, so the
        // captured text is not returned.
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * With empty input, any read by Main sees end of stream at once.
     */
    public static String run(String... args) throws Exception {
        return runWithInput("", args);
    }
}
