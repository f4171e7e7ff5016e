/*
 * Runs download tasks on a cached thread pool and keeps each one in a list from submission until
 * its run ends, so callers can look tasks up by key or take a snapshot. The list is guarded by its
 * own monitor. The worker sets its thread's priority from the task before running it.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs DownloadTasks on worker threads and keeps the unfinished ones, so that they can be found
 * by key and counted. A task's priority becomes its thread's priority.
 */
public class TaskPool {
    private final List<DownloadTask> tasks = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void addTask(final DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        // The task is listed before it is handed to the executor, so lookups find it even before
        // it starts.
        executor.execute(() -> runTask(task));
    }

    private void runTask(DownloadTask task) {
        // Pooled threads are reused, so the priority is set again on every run.
        Thread thread = Thread.currentThread();
        switch (task.getPriority()) {
            case LOW:
                thread.setPriority(Thread.MIN_PRIORITY);
                break;
            case HIGH:
                thread.setPriority(Thread.MAX_PRIORITY);
                break;
            default:
                thread.setPriority(Thread.NORM_PRIORITY);
                break;
        }
        try {
            task.run();
        } finally {
            synchronized (tasks) {
                tasks.remove(task);
            }
        }
    }

    public List<DownloadTask> findTasks(String key) {
        List<DownloadTask> result = new ArrayList<>();
        // The loop runs over a copy, so the lock is not held while getKey runs. A null key matches
        // no task.
        for (DownloadTask task : getTasks()) {
            if (key != null && key.equals(task.getKey())) {
                result.add(task);
            }
        }
        return result;
    }

    public List<DownloadTask> getTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }
}
