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
    private final Thread[] acceptors = new Thread[2];

    public VpkCore(int controlPort, int proxyPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        control = new ServerSocket(controlPort, 50, loopback);
        try {
            proxy = new ServerSocket(proxyPort, 50, loopback);
        } catch (IOException e) {
            control.close();
            throw e;
        }
        acceptors[0] = accept(control);
        acceptors[1] = accept(proxy);
    }

    /** Returns once both ports are released: a socket closed during accept() is freed by that thread. */
    public void stop() {
        try {
            control.close();
            proxy.close();
            for (Thread acceptor : acceptors) {
                acceptor.join();
            }
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread accept(ServerSocket server) {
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
        return thread;
    }
}
