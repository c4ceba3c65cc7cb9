package org.galvirio.ccs.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.galvirio.ccs.framework.AgentPeriodicTask;

/**
 * Stand-in for the framework's periodic-task service: named schedulers, and the tasks kept until
 * the agent starts them once every component has started.
 */
public class AgentPeriodicTaskService {

    private final Map<String, ScheduledExecutorService> schedulers = new ConcurrentHashMap<>();

    private final Map<AgentPeriodicTask, String> tasks = new ConcurrentHashMap<>();

    public void createScheduler(final String name, final int threads) {
        schedulers.put(name, Executors.newScheduledThreadPool(threads));
    }

    public void scheduleAgentPeriodicTask(final AgentPeriodicTask task, final String schedulerName) {
        tasks.put(task, schedulerName);
    }

    public boolean isScheduled(final String taskName) {
        return tasks.keySet().stream().anyMatch(task -> task.getName().equals(taskName));
    }

    public void startTasks() {
        tasks.forEach((task, schedulerName) -> task.scheduleOn(schedulers.get(schedulerName)));
    }

    public void shutdown() {
        schedulers.values().forEach(ScheduledExecutorService::shutdownNow);
    }
}
