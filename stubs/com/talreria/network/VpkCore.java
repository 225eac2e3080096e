/*
 * Stand-in for the maker's native proxy core, which is not to be had: it only listens on the
 * control and proxy ports on loopback, accepting connections and closing them, so that the app can
 * see the core is up.
 */
package com.talreria.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class VpkCore {
    private final ServerSocket control;
    private final ServerSocket proxy;

    public VpkCore(int controlPort, int proxyPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        control = new ServerSocket(controlPort, 50, loopback);
        try {
            proxy = new ServerSocket(proxyPort, 50, loopback);
        } catch (IOException e) {
            control.close();
            throw e;
        }
        accept(control);
        accept(proxy);
    }

    public void stop() {
        try {
            control.close();
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    private static void accept(ServerSocket server) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket ignored = server.accept()) {
                    // connection seen; nothing is proxied
                } catch (IOException e) {
                    // closed
                }
            }
        }, "vpk-core-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }
}
