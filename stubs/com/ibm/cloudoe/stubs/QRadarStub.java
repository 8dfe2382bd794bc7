/*
 * Stand-in for the QRadar log receiver: accepts TCP connections, and TLS ones when a keystore is
 * given, and prints every line it receives as "[qradar] LINE". The lines are also kept, for the
 * tests that start it.
 */
package com.ibm.cloudoe.stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QRadarStub {

    public final List<String> lines = new CopyOnWriteArrayList<String>();
    private final ServerSocket plain;
    private ServerSocket tls;

    QRadarStub(String host, int port, Integer tlsPort, String keystore, String password) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        plain = listen(new ServerSocket(port, 50, address));
        if (keystore != null && tlsPort != null) {
            KeyStore ks = KeyStore.getInstance(keystore.endsWith(".p12") ? "PKCS12" : "JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = listen(context.getServerSocketFactory().createServerSocket(tlsPort, 50, address));
        }
    }

    private ServerSocket listen(final ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> read(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(false);
        acceptor.start();
        return server;
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                lines.add(line);
                System.out.println("[qradar] " + line);
            }
        } catch (IOException e) {
            System.out.println("[qradar] connection error: " + e);
        }
    }

    void stop() {
        try {
            plain.close();
            if (tls != null) {
                tls.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
