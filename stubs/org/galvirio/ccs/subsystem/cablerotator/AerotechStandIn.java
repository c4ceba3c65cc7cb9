package org.galvirio.ccs.subsystem.cablerotator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Stand-in for the Aerotech motion controller: a TCP server on this machine that answers each
 * command line through one MockAscii, which lives as long as the server, so its state outlasts a
 * connection. It serves one connection after another and logs each line it receives.
 */
public class AerotechStandIn implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AerotechStandIn.class.getName());

    private final MockAscii controller = new MockAscii();

    private final ServerSocket server;

    private volatile Socket client;

    /**
     * Listens at once, and serves on a thread of its own until closed.
     */
    public AerotechStandIn(final int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        LOG.info("Aerotech stand-in listening on " + server.getLocalSocketAddress());
        new Thread(this::serve, "aerotech-stand-in").start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(sock.getInputStream(), StandardCharsets.US_ASCII));
                    Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.US_ASCII)) {
                client = sock;
                LOG.info("Connection from " + sock.getRemoteSocketAddress());
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    LOG.info("Received: " + line);
                    out.write(controller.read(line) + "\n");
                    out.flush();
                }
                LOG.info("Connection closed by the client.");
            } catch (IOException | DriverException exc) {
                LOG.info("Connection ended: " + exc.getMessage());
            }
        }
    }

    /**
     * Stops listening and drops the connection being served.
     */
    @Override
    public void close() throws IOException {
        server.close();
        Socket sock = client;
        if (sock != null) {
            sock.close();
        }
    }

    public static void main(final String[] args) throws IOException {
        new AerotechStandIn(Controller.AEROTECH_TCP_PORT);
    }
}
