/*
 * Eager singleton that runs submitted tasks on one shared fixed thread pool.
 */
package utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    private static final ThreadPoolManager manager = new ThreadPoolManager();
    private ExecutorService service;
    private ThreadPoolManager() {
        // Twenty threads per processor, so 4 cores give 80 threads; further tasks wait in the
        // queue.
        service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*20);
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void executeTask(Runnable runnable) {
        service.execute(runnable);
    }

}
