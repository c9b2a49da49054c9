/*
 * Checks, against the Spring context shared through GraphContextSupport, that the reporter bean is
 * the instance its configurator holds and that one report writes the default registry's gauges and
 * counters to the "metrics" logger as plain text lines. It also checks the log levels the stop
 * watch uses. Each test attaches a LogCapture to "metrics" in try-with-resources, so the appender
 * is detached even when an assertion fails.
 */
package com.weibo.graph.container.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.LogCapture;
import com.weibo.graph.metrics.CounterRatio;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalLoggerReporter;
import com.weibo.graph.metrics.InternalLoggerStopWatch;
import com.weibo.graph.metrics.InternalMetricsFactory;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * graph-context.xml loads, and the reporter it starts logs the default registry's metrics to
 * the "metrics" logger.
 */
public class GraphContextTest extends GraphContextSupport {

	@Test
	public void reporterLogsTheDefaultRegistry() {
		InternalLoggerReporter reporter = bean("internalLoggerReporter", InternalLoggerReporter.class);
		// assertSame proves that the context hands out the configurator's own instance as the
		// reporter bean, so calling report() here exercises the configured reporter.
		assertSame(reporter, bean("internalLoggerReporterConfigurator", InternalLoggerReporterConfigurator.class).getInstance());

		MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();
		// The default registry is static and shared by every test, and MetricRegistry.register
		// throws on a name already taken, so the nanoTime suffix keeps these names unique.
		String prefix = "graphContextTest." + System.nanoTime();
		HitsRatio ratio = registry.register(prefix + ".hits", HitsRatio.of());
		ratio.hit();
		ratio.hit();
		ratio.miss();
		// Two hits, one miss and one exception make a total of four. The gauge therefore reads 2
		// of 4, which is 0.5, so the exception counts in the total.
		ratio.exceptioned();
		Counter numerator = registry.counter(prefix + ".numerator");
		Counter denominator = registry.counter(prefix + ".denominator");
		numerator.inc(1);
		denominator.inc(4);
		// The ratio gauge divides the two counters: 1 / 4 gives the 0.25 checked below.
		registry.register(prefix + ".ratio", new CounterRatio(numerator, denominator));

		try (LogCapture capture = new LogCapture("metrics")) {
			reporter.report();
			// The trailing comma in the searched text ties the match to the exact metric name, so
			// ".hits" cannot match a longer name that starts with it.
			assertEquals("type=GAUGE, name=" + prefix + ".hits, value=0.5", capture.find("name=" + prefix + ".hits,").getRenderedMessage());
			assertEquals("type=GAUGE, name=" + prefix + ".ratio, value=0.25", capture.find("name=" + prefix + ".ratio,").getRenderedMessage());
			assertEquals("type=COUNTER, name=" + prefix + ".denominator, count=4", capture.find("name=" + prefix + ".denominator,").getRenderedMessage());
		}
		// Reporting reads the counts without resetting them, so the totals are unchanged after
		// report().
		assertEquals("hits(2)/miss(1)/exception(1)/total(4)", ratio.toString());
	}

	@Test
	public void stopWatchLogsToMetrics() {
		try (LogCapture capture = new LogCapture("metrics")) {
			new InternalLoggerStopWatch("graphContextTest.normal").stop();
			new InternalLoggerStopWatch("graphContextTest.failed").stop("graphContextTest.failed", new IllegalStateException("x"));

			// A plain stop logs at INFO; a stop given an exception logs at WARN and carries the
			// throwable.
			assertEquals(Level.INFO, capture.find("tag[graphContextTest.normal]").getLevel());
			LoggingEvent failed = capture.find("tag[graphContextTest.failed]");
			assertEquals(Level.WARN, failed.getLevel());
			assertNotNull(failed.getThrowableInformation());
		}
	}
}
