/*
 * The loop sleeps, then pings. The isInterrupted test catches an interrupt that arrives during
 * ping(), and sleep catches one that arrives during the wait.
 */
package net.obmevia.api;

import org.apache.log4j.Logger;

/**
 * Daemon thread that calls the Pingable's ping() every interval milliseconds, the first time one
 * interval after start(). A failing ping() is logged and the next one still runs; an interrupt ends
 * the thread.
 */
public class Ping extends Thread {
	private static final Logger log = Logger.getLogger(Ping.class);

	private final Pingable target;
	private final long interval;

	public Ping(Pingable target, long interval) {
		super("Ping-" + target.getClass().getSimpleName());
		this.target = target;
		this.interval = interval;
		// Must be set before start; as a daemon, the thread never keeps the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			try {
				target.ping();
			} catch (RuntimeException e) {
				log.error("ping failed", e);
			}
		}
	}
}
