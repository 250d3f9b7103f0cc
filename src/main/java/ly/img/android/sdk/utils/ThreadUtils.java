/*
 * Runs tasks on one daemon background thread, with at most one pending task per group. A name maps
 * to an int group id, and replaceTaskOnGroup stores the task under that id. Only the first store
 * queues a run on the executor; later stores before that run starts just swap the task, so the run
 * takes the newest one.
 */
package ly.img.android.sdk.utils;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background worker that runs tasks one by one, where a new task of a group takes the place of a
 * pending one of the same group.
 */
public class ThreadUtils {
    private static final HashMap<String, Integer> groupIds = new HashMap<>();
    private static int nextGroupId = 0;
    private static final Worker worker = new Worker();

    /**
     * @return one id a name, until the name is recycled
     */
    public static synchronized int generateGroupId(@NonNull String name) {
        Integer id = groupIds.get(name);
        if (id == null) {
            // Ids only count up, so a recycled name gets a fresh id when asked again.
            id = nextGroupId++;
            groupIds.put(name, id);
        }
        return id;
    }

    public static synchronized void recycleGroupId(@NonNull String name) {
        groupIds.remove(name);
    }

    @NonNull
    public static Worker getWorker() {
        return worker;
    }

    public static abstract class WorkerThreadRunnable implements Runnable {
    }

    public static class Worker {
        private final HashMap<Integer, WorkerThreadRunnable> pendingTasks = new HashMap<>();
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ThreadUtils.Worker");
            thread.setDaemon(true);
            return thread;
        });

        public void replaceTaskOnGroup(int groupId, @NonNull WorkerThreadRunnable task) {
            synchronized (pendingTasks) {
                // put returns the previous task; null means no run is queued for this group yet,
                // so one is queued here.
                if (pendingTasks.put(groupId, task) == null) {
                    executor.execute(() -> {
                        WorkerThreadRunnable pendingTask;
                        synchronized (pendingTasks) {
                            // Removing under the lock lets the next replace queue a new run while
                            // this task runs.
                            pendingTask = pendingTasks.remove(groupId);
                        }
                        pendingTask.run();
                    });
                }
            }
        }
    }
}
