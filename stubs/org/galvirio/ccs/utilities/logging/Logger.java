package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

/**
 * Stand-in for the framework's logging facade, over java.util.logging.
 */
public final class Logger {

    private final java.util.logging.Logger log;

    private Logger(final java.util.logging.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(final String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void fine(final String msg) {
        log(Level.FINE, msg);
    }

    public void info(final String msg) {
        log(Level.INFO, msg);
    }

    public void warning(final String msg) {
        log(Level.WARNING, msg);
    }

    public void error(final String msg) {
        log(Level.SEVERE, msg);
    }

    // Names the logger as the source, since the caller java.util.logging finds is this class.
    private void log(final Level level, final String msg) {
        log.logp(level, log.getName(), null, msg);
    }
}
