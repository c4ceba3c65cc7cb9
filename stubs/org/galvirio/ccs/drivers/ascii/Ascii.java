package org.galvirio.ccs.drivers.ascii;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Stand-in for the framework's ASCII driver: a TCP client that sends one command line and reads
 * one reply line. A link that was closed, or that failed, reports itself closed.
 */
public class Ascii {

    /**
     * The line end after each command. A reply may end in LF or CR LF.
     */
    public enum Terminator {
        LF("\n");

        private final String text;

        Terminator(final String text) {
            this.text = text;
        }
    }

    private Socket socket;

    private BufferedReader in;

    private Writer out;

    private int timeoutMillis;

    private volatile boolean closed;

    public void openNet(final String host, final int port) throws DriverException {
        try {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), timeoutMillis);
            sock.setSoTimeout(timeoutMillis);
            socket = sock;
            in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.US_ASCII));
            out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.US_ASCII);
        } catch (IOException exc) {
            throw new DriverException(String.format("Can't connect to %s:%d: %s", host, port, exc.getMessage()), exc);
        }
    }

    /**
     * Sets the connect and reply timeout in milliseconds, now or for the next openNet.
     */
    public void setTimeout(final int millis) throws DriverException {
        timeoutMillis = millis;
        if (socket != null) {
            try {
                socket.setSoTimeout(millis);
            } catch (SocketException exc) {
                throw new DriverException("Can't set the timeout: " + exc.getMessage(), exc);
            }
        }
    }

    public void setTimeout(final double millis) throws DriverException {
        setTimeout((int) Math.round(millis));
    }

    /**
     * Returns the reply line, or null once the peer has closed the link.
     */
    public String read(final String command) throws DriverException {
        try {
            out.write(command + Terminator.LF.text);
            out.flush();
            String reply = in.readLine();
            if (reply == null) {
                closeSilent();
            }
            return reply;
        } catch (IOException exc) {
            // A late reply would answer the next command, so a link that timed out is dropped.
            closeSilent();
            throw new DriverException(String.format("I/O error on command '%s': %s", command, exc.getMessage()), exc);
        }
    }

    public boolean isOpen() {
        return !closed;
    }

    /**
     * Closes the link; returns false if closing the socket failed.
     */
    public boolean closeSilent() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
            return true;
        } catch (IOException exc) {
            return false;
        }
    }
}
