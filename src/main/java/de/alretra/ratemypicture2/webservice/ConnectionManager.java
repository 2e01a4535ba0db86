package de.alretra.ratemypicture2.webservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued connections off the UI thread on a small pool. Results go back through each
 * connection's own Handler.
 */
public class ConnectionManager {
	private static final int MAX_CONNECTIONS = 3;

	private static ConnectionManager instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_CONNECTIONS);

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public void push(Runnable runnable) {
		executor.execute(runnable);
	}
}
