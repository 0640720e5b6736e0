/*
 * Stand-in for the maker's logging library (com.zallenor.utils.log): a per-thread log4j logger with a
 * per-thread message prefix (the request's log key). A servlet calls init(logger, prefix) when a request
 * starts; code below it then logs through getInstance() without passing the logger around. Messages get
 * the prefix in front unless they already start with it. Before init, the thread logs to the logger
 * named after this class with no prefix.
 */
package com.zallenor.utils.log;

import org.apache.log4j.Logger;

public class ThreadLocalLogger {
	private static final ThreadLocal<ThreadLocalLogger> instances = new ThreadLocal<ThreadLocalLogger>() {
		@Override
		protected ThreadLocalLogger initialValue() {
			return new ThreadLocalLogger();
		}
	};

	private Logger logger = Logger.getLogger(ThreadLocalLogger.class);
	private String prefix = "";

	private ThreadLocalLogger() {
	}

	public static ThreadLocalLogger getInstance() {
		return instances.get();
	}

	public void init(Logger logger, String prefix) {
		this.logger = logger;
		this.prefix = prefix;
	}

	public Logger getLogger() {
		return logger;
	}

	/** The prefix given to init: the request's log key (its UUID). */
	public String getUuid() {
		return prefix;
	}

	public void debug(String msg) {
		logger.debug(withPrefix(msg));
	}

	public void debug(String msg, Throwable t) {
		logger.debug(withPrefix(msg), t);
	}

	public void trace(String msg) {
		logger.trace(withPrefix(msg));
	}

	public void info(String msg) {
		logger.info(withPrefix(msg));
	}

	public void error(String msg) {
		logger.error(withPrefix(msg));
	}

	public void error(String msg, Throwable t) {
		logger.error(withPrefix(msg), t);
	}

	/** The messages joined, or the throwable itself when none is given. */
	public void error(Throwable t, String... msgs) {
		logger.error(withPrefix(msgs.length == 0 ? String.valueOf(t) : String.join("", msgs)), t);
	}

	private String withPrefix(String msg) {
		if (prefix.length() == 0 || (msg != null && msg.startsWith(prefix))) {
			return msg;
		}
		if (Character.isWhitespace(prefix.charAt(prefix.length() - 1))) {
			return prefix + msg;
		}
		return prefix + " " + msg;
	}
}
