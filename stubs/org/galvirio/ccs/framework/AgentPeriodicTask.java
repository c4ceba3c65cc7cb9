package org.galvirio.ccs.framework;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's periodic task: a named job run every few seconds, at a fixed rate
 * or, after withIsFixedRate(false), at a fixed delay after each run ends.
 */
public class AgentPeriodicTask {

    private static final Logger LOG = Logger.getLogger(AgentPeriodicTask.class.getName());

    private static final long PERIOD_MILLIS = 3000;

    private final String name;

    private final Runnable task;

    private volatile boolean fixedRate = true;

    public AgentPeriodicTask(final String name, final Runnable task) {
        this.name = name;
        this.task = task;
    }

    public AgentPeriodicTask withIsFixedRate(final boolean fixedRate) {
        this.fixedRate = fixedRate;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * The first run comes one period from now. A run that throws is logged, and the next run
     * goes ahead all the same, as the framework does.
     */
    public void scheduleOn(final ScheduledExecutorService scheduler) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException exc) {
                LOG.warning(String.format("Periodic task %s failed: %s", name, exc.getMessage()));
            }
        };
        if (fixedRate) {
            scheduler.scheduleAtFixedRate(guarded, PERIOD_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            scheduler.scheduleWithFixedDelay(guarded, PERIOD_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        }
    }
}
