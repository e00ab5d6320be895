/*
 * Launches stubs/PodcastHost.java in a child JVM on port 8765, treating any accepted TCP
 * connection there as proof that the server is up.
 */
package com.torroren.naraseehagatha;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts the stub podcast host (stubs/PodcastHost.java) on port 8765 for the tests that need it. */
final class StubHost {

    static final String BASE = "http://localhost:8765/";

    private static Process process;

    private StubHost() {
    }

    /**
     * Synchronized so callers check and start one at a time; an existing listener on 8765 is
     * reused instead of starting another.
     */
    static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (isUp()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/PodcastHost.java", "8765")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-host.log"))).start();
        // Destroys the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times, 100 ms apart, so it waits about ten seconds before failing.
        for (int i = 0; i < 100 && !isUp(); i++) Thread.sleep(100);
        if (!isUp()) throw new IOException("stub host did not start");
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 8765), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
