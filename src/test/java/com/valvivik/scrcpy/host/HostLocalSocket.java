package com.valvivik.scrcpy.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part of the test machine: a LocalSocket that connects to an abstract-namespace unix socket
 * of this machine, as the device's kernel does. Java has no abstract unix socket names, so a
 * python3 process joins the socket to its stdin/stdout; the socket's streams are the process's.
 */
@Implements(LocalSocket.class)
public final class HostLocalSocket {
    private static final String BRIDGE = String.join("\n",
            "import os, socket, sys, threading",
            "s = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)",
            "try:",
            "    s.connect('\\0' + sys.argv[1])",
            "except OSError as e:",
            "    sys.stderr.write('failed %s\\n' % e); sys.stderr.flush(); sys.exit(1)",
            "sys.stderr.write('connected\\n'); sys.stderr.flush()",
            "def up():",
            "    while True:",
            "        b = os.read(0, 65536)",
            "        if not b: break",
            "        s.sendall(b)",
            "    s.shutdown(socket.SHUT_WR)",
            "threading.Thread(target=up, daemon=True).start()",
            "while True:",
            "    b = s.recv(65536)",
            "    if not b: break",
            "    os.write(1, b)",
            "");

    private Process bridge;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.ABSTRACT) {
            throw new IOException("only abstract names on this host: " + endpoint.getName());
        }
        Process process = new ProcessBuilder("python3", "-c", BRIDGE, endpoint.getName()).start();
        String status = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)).readLine();
        if (!"connected".equals(status)) {
            process.destroy();
            throw new IOException("connect localabstract:" + endpoint.getName() + ": " + status);
        }
        bridge = process;
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return bridge != null;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (bridge == null) {
            throw new IOException("not connected");
        }
        return bridge.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (bridge == null) {
            throw new IOException("not connected");
        }
        return bridge.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (bridge != null) {
            bridge.destroy();
        }
    }
}
