package app.velriren.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One small pool for background work, such as handing print data to the printer service.
 */
public final class ThreadPoolManager {
	private static final int POOL_SIZE = 3;
	private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
	private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, task -> {
		Thread thread = new Thread(task, "velriren-pool");
		// Pool threads never keep the process from ending.
		thread.setDaemon(true);
		return thread;
	});

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		return INSTANCE;
	}

	public void executeTask(Runnable task) {
		executor.execute(task);
	}
}
