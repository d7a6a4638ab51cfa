// Stand-in for the Garrizo UI: the first instance serves on a loopback port, and later launches
// send their arguments to it, UTF-8, one a line.
package org.garrizo.ui.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ApplicationServer {
    private static final Logger logger = Logger.getLogger(ApplicationServer.class.getName());

    private static volatile Consumer<List<String>> receiver = args -> logger.info("Received arguments: " + args);

    private final int port;
    private final boolean server;

    private ApplicationServer(int port, boolean server) {
        this.port = port;
        this.server = server;
    }

    // Serves on the port if it is free; otherwise another instance has it, and isServer() is false.
    public static ApplicationServer create(int port) {
        ServerSocket socket;
        try {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException ex) {
            logger.fine("Port " + port + " is taken: " + ex);
            return new ApplicationServer(port, false);
        }
        Thread thread = new Thread(() -> serve(socket), "ApplicationServer");
        thread.setDaemon(true);
        thread.start();
        return new ApplicationServer(port, true);
    }

    public static void setReceiver(Consumer<List<String>> receiver) {
        ApplicationServer.receiver = receiver;
    }

    public boolean isServer() {
        return server;
    }

    public void sendArguments(List<String> args) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String arg : args) {
                out.write(arg + "\n");
            }
        }
    }

    private static void serve(ServerSocket socket) {
        while (true) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                receiver.accept(in.lines().collect(Collectors.toList()));
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Failed to read arguments", ex);
            }
        }
    }
}
