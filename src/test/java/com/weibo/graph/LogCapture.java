package com.weibo.graph;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what a log4j logger writes, for the tests; {@link #close()} detaches it.
 */
public final class LogCapture extends AppenderSkeleton implements AutoCloseable {
	private final Logger logger;
	private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

	public LogCapture(String loggerName) {
		this.logger = Logger.getLogger(loggerName);
		this.logger.addAppender(this);
	}

	@Override
	protected synchronized void append(LoggingEvent event) {
		events.add(event);
	}

	public synchronized List<LoggingEvent> events() {
		return new ArrayList<LoggingEvent>(events);
	}

	/**
	 * The first event whose rendered message contains the text, or null.
	 */
	public synchronized LoggingEvent find(String text) {
		for (LoggingEvent event : events) {
			if (event.getRenderedMessage().contains(text)) {
				return event;
			}
		}
		return null;
	}

	/**
	 * Waits up to the given time for a message containing the text.
	 */
	public LoggingEvent await(String text, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		LoggingEvent found;
		while ((found = find(text)) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		return found;
	}

	@Override
	public void close() {
		logger.removeAppender(this);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
