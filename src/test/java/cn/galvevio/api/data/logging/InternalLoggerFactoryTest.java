/*
 * Tests the InternalLogger facade. The default factory gives a log4j logger, which fills {}
 * placeholders and passes a trailing throwable through. JdkLoggerFactory gives a java.util.logging
 * logger, which is checked with a handler that collects records.
 */
package cn.galvevio.api.data.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.LogCapture;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The logging facade over log4j (the default) and over java.util.logging.
 */
public class InternalLoggerFactoryTest {

	@Test
	public void defaultFactoryLogsThroughLog4jWithFilledFormats() {
		// With no factory set, the default instance is backed by log4j.
		InternalLogger logger = InternalLoggerFactory.getInstance(InternalLoggerFactoryTest.class);
		assertTrue(logger instanceof Log4JLogger);

		IllegalStateException cause = new IllegalStateException("boom");
		// Captures log4j events for this logger's name until the try block closes it.
		try (LogCapture capture = new LogCapture(InternalLoggerFactoryTest.class.getName())) {
			// The two placeholders take "boom" and 42, and the extra trailing cause becomes the
			// event's throwable instead of a parameter.
			logger.error("caught an exception caused by {} for {}", cause.getMessage(), 42L, cause);
			logger.warn("a duplicate record {}", "r1");
			// A plain message with a null throwable still makes an INFO event.
			logger.log(InternalLogLevel.INFO, "plain", (Throwable) null);

			List<LoggingEvent> events = capture.events();
			assertEquals(3, events.size());
			assertEquals(Level.ERROR, events.get(0).getLevel());
			assertEquals("caught an exception caused by boom for 42", events.get(0).getRenderedMessage());
			assertSame(cause, events.get(0).getThrowableInformation().getThrowable());
			assertEquals(Level.WARN, events.get(1).getLevel());
			assertEquals("a duplicate record r1", events.get(1).getRenderedMessage());
			// A warn with no throwable leaves no throwable information.
			assertNull(events.get(1).getThrowableInformation());
			assertEquals(Level.INFO, events.get(2).getLevel());
		}
	}

	@Test
	public void jdkFactoryLogsThroughJavaUtilLogging() {
		// The nanoTime suffix gives a logger name no other test uses.
		String name = "internalLoggerFactoryTest.jdk." + System.nanoTime();
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger jdkLogger = Logger.getLogger(name);
		// Parent handlers are turned off, so only the list below sees records.
		jdkLogger.setUseParentHandlers(false);
		jdkLogger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		InternalLogger logger = new JdkLoggerFactory().newInstance(name);
		assertTrue(logger instanceof JdkLogger);
		// The DEBUG call produces no record, so only the warn is counted.
		logger.log(InternalLogLevel.DEBUG, "not written", (Throwable) null);
		logger.warn("over {}", "jdk");

		assertEquals(1, records.size());
		assertEquals(java.util.logging.Level.WARNING, records.get(0).getLevel());
		// The message arrives already formatted, with "jdk" in place of the placeholder.
		assertEquals("over jdk", records.get(0).getMessage());
	}
}
