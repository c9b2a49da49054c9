/*
 * Wraps an InternalLoggerReporter builder bound to either the default metrics registry or a named
 * one. Setters configure that builder. The reporter is built lazily on the first getInstance or
 * start call, so setters called after that have no effect on it. start schedules reporting every
 * periods seconds, and stop requires that the reporter already exists.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.logging.InternalLogger;

import com.codahale.metrics.MetricFilter;
import com.google.common.base.Preconditions;
import com.weibo.graph.metrics.InternalLoggerReporter;
import com.weibo.graph.metrics.InternalMetricsFactory;

import java.util.concurrent.TimeUnit;

/**
 * 
 * spring configurator for {@link InternalLoggerReporter} bean. 
 * <p>
 * o(^▽^)o singleton instance.
 *
 */
public final class InternalLoggerReporterConfigurator {
	private InternalLoggerReporter.Builder builder;
	private InternalLoggerReporter reporter;
	/**
	 * Read only in start. Changing it after start does not reschedule a running reporter.
	 */
	private int periods = 10; // default 10s
	
	private InternalLoggerReporterConfigurator() {
		this.builder = InternalLoggerReporter.forRegistry(InternalMetricsFactory.getDefaultMetricsRegistry());
	}
	
	private InternalLoggerReporterConfigurator(String metricRegistryName) {
		this.builder = InternalLoggerReporter.forRegistry(InternalMetricsFactory.getRegistryInstance(metricRegistryName));
	}
	
	public InternalLoggerReporter getInstance() {
		// The reporter is built once and then reused. A later call returns the same reporter,
		// ignoring builder changes made after the first build.
		if (null == this.reporter) {
			this.reporter = builder.build();
		}
		
		return this.reporter;
	}
	
	public void start() {
		InternalLoggerReporter thisReporter = (null != this.reporter) ? 
												this.reporter : this.getInstance();
		thisReporter.start(this.periods, TimeUnit.SECONDS);
	}
	
	public void stop() {
		// Calling stop before getInstance or start throws IllegalStateException.
		Preconditions.checkState(null != this.reporter, "reporter must not be null at this moment. plz set reporter before executing this method");
		this.reporter.stop();
	}
		
	public void setOutputLogger(InternalLogger logger) {
		this.builder.outputTo(Preconditions.checkNotNull(logger, "output logger"));
	}
	
	public void setFilter(MetricFilter filter) {
		this.builder.filter(Preconditions.checkNotNull(filter, "filter"));
	}
	
	public void setPeriods(int periods) {
		// Values under 10 are rejected: 5 throws IllegalArgumentException, while 10 or 30 is
		// accepted as seconds.
		Preconditions.checkArgument(periods >= 10, "periods must be >= 10s");
		this.periods = periods;
	}
}
