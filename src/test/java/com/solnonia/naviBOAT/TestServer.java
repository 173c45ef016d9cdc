package com.solnonia.naviBOAT;

import java.io.File;
import java.net.Socket;
import java.net.URI;

/** Starts the server stand-in (stubs/server) once, on the loopback address utils.Global points at (naviboat.server). */
public final class TestServer {

    public static final File ROOT = new File(System.getProperty("naviboat.root", ".."));
    private static final int PORT = URI.create(System.getProperty("naviboat.server", "http://127.0.0.1:8585")).getPort();

    public static synchronized void start() throws Exception {
        if (answers()) return;
        Process server = new ProcessBuilder("java", "stubs/server/NaviServer.java", String.valueOf(PORT), "stubs/server/data.properties")
                .directory(ROOT).redirectErrorStream(true).redirectOutput(new File(ROOT, "app/target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 300 tries, about 30 seconds, and returns without failing if
        // the port never answers.
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
