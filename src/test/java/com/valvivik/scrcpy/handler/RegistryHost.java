package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.net.URL;

import app.runtime.RuntimeManifest;

/**
 * Debian's docker-registry with src/test/host/docker-registry.yml, on the port the bundled runtime
 * manifest names, started once per test JVM (whose network is its own); tests push to it with
 * stubs/oci-push.
 */
public final class RegistryHost {
    public static final String DIR = "/tmp/valvivik-registry";
    private static Process server;

    private RegistryHost() {
    }

    public static synchronized void start() throws Exception {
        if (server != null && server.isAlive()) {
            return;
        }
        int port = new URL(RuntimeManifest.loadBundled().registry).getPort();
        server = new ProcessBuilder("docker-registry", "serve", "src/test/host/docker-registry.yml")
                .redirectErrorStream(true).redirectOutput(new File("target/oci-registry.log")).start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Stops the registry, for a test that serves the port itself; start() brings it back. */
    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Pushes the files as the layers of repository:tag, as the README does. */
    public static void publish(String reference, String... files) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(
                java.util.List.of("stubs/oci-push", RuntimeManifest.loadBundled().registry, reference));
        command.addAll(java.util.Arrays.asList(files));
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/oci-registry.log"))).start().waitFor());
    }
}
