// Stand-in for the Bukkit scheduler: async tasks run on a thread pool; main-thread tasks wait in a
// queue until the server runs them, once the async tasks are done.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Queue<Future<?>> async = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> main = new ConcurrentLinkedQueue<>();

    public void runTask(Plugin plugin, Runnable task) { main.add(task); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.add(pool.submit(task)); }

    // Called on the main thread: runs until no task of either kind is left.
    public void runPending() {
        while (!async.isEmpty() || !main.isEmpty()) {
            for (Future<?> task; (task = async.poll()) != null; ) {
                try {
                    task.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
            for (Runnable task; (task = main.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void shutdown() { pool.shutdown(); }
}
