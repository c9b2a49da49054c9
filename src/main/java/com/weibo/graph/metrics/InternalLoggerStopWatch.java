package com.weibo.graph.metrics;

import cn.galvevio.api.data.logging.InternalLogLevel;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.perf4j.LoggingStopWatch;

/**
 * perf4j stopwatch that writes through the InternalLogger named "metrics". The setters below are
 * overridden only to return this type for chaining.
 */
public class InternalLoggerStopWatch extends LoggingStopWatch {

    private static final long serialVersionUID = -8794741734330527184L;

    private static final String DEFAULT_STOPWATCH_NAME = "metrics";

    /**
     * Static, so one logger serves every instance and is never written out with a serialized
     * stopwatch.
     */
    private static transient InternalLogger logger = InternalLoggerFactory.getInstance(DEFAULT_STOPWATCH_NAME);

    /**
     * Logs using the default {@link InternalLogger} with an empty tag.
     */
    public InternalLoggerStopWatch() {
        this("", null);
    }

    /**
     * Logs using the default {@link InternalLogger}.
     *
     * @param tag
     *            the tag to prefix the log message with.
     */
    public InternalLoggerStopWatch(String tag) {
        this(tag, null);
    }

    /**
     * Logs using the default {@link InternalLogger}.
     *
     * @param tag
     *            the tag to prefix the log message with.
     * @param message
     *            The message to be added to the start of the log, may be null.
     */
    public InternalLoggerStopWatch(String tag, String message) {
        // The clock starts when the object is constructed, so create it right before the timed
        // work. Every public constructor passes -1 as the elapsed time.
        this(System.currentTimeMillis(), -1L, tag, message);
    }

    /**
     * Used by the public constructors to set the start time, elapsed time, tag and message of the new StopWatch.
     */
    private InternalLoggerStopWatch(long startTime, long elapsedTime, String tag, String message) {
        super(startTime, elapsedTime, tag, message);
    }

    /**
     * Writes the timing data to the default logger, at {@link InternalLogLevel#WARN} when an exception is given,
     * otherwise at {@link InternalLogLevel#INFO}.
     *
     * @param stopWatchAsString
     *            String representation of the timing data.
     */
    @Override
    protected void log(String stopWatchAsString, Throwable exception) {
        // The exception is passed through as given and may be null. Its presence alone decides
        // WARN versus INFO.
        logger.log(exception != null ? InternalLogLevel.WARN : InternalLogLevel.INFO, stopWatchAsString, exception);
    }

    /**
     * Creates a clone of this StopWatch instance.
     *
     * @return the cloned StopWatch instance.
     */
    @Override
    public InternalLoggerStopWatch clone() {
        // Narrows the return type only. The copy keeps using the same static logger.
        return (InternalLoggerStopWatch) super.clone();
    }

    /**
     * Default serialization only. The logger is static and needs no restoring on read.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Checks INFO only. Output logged at WARN for an exception can still appear while this returns
     * false.
     */
    public boolean isLogging() {
        return logger.isInfoEnabled();
    }

    /**
     * Sets the time threshold, such that when stop() is called, if the elapsed time is less than this threshold, then
     * the message will not be logged.
     *
     * @param timeThreshold
     *            the threshold in milliseconds.
     * @return this stopwatch, to allow method chaining.
     */
    @Override
    public InternalLoggerStopWatch setTimeThreshold(long timeThreshold) {
        super.setTimeThreshold(timeThreshold);
        return this;
    }

    /**
     * Sets whether or not the suffixes will be added to the tag before logging.
     *
     * @param normalAndSlowSuffixesEnabled
     *            true to enable adding suffix, false to disable.
     * @return this StopWatch instance, to allow method chaining.
     */
    @Override
    public InternalLoggerStopWatch setNormalAndSlowSuffixesEnabled(boolean normalAndSlowSuffixesEnabled) {
        super.setNormalAndSlowSuffixesEnabled(normalAndSlowSuffixesEnabled);
        return this;
    }

    /**
     * Allows overriding the default normal suffix with a custom value. Note that this value will not have any effect
     * if {@link #setNormalAndSlowSuffixesEnabled(boolean)} has not been called and set to true.
     *
     * @param normalSuffix
     *            the suffix to use.
     * @return this StopWatch instance, to allow method chaining.
     */
    @Override
    public InternalLoggerStopWatch setNormalSuffix(String normalSuffix) {
        super.setNormalSuffix(normalSuffix);
        return this;
    }

    /**
     * Allows overriding the default slow suffix with a custom value. Note that this value will not have any effect if
     * {@link #setNormalAndSlowSuffixesEnabled(boolean)} has not been called and set to true.
     *
     * @param slowSuffix
     *            the suffix to use.
     * @return this StopWatch instance, to allow method chaining.
     */
    @Override
    public InternalLoggerStopWatch setSlowSuffix(String slowSuffix) {
        super.setSlowSuffix(slowSuffix);
        return this;
    }

    /**
     * Sets the tag.
     *
     * @param tag
     *            the new tag for the StopWatch
     * @return this StopWatch instance.
     */
    @Override
    public InternalLoggerStopWatch setTag(String tag) {
        super.setTag(tag);
        return this;
    }

    /**
     * Sets the message.
     *
     * @param message
     *            the new message for the StopWatch
     * @return this StopWatch instance.
     */
    @Override
    public InternalLoggerStopWatch setMessage(String message) {
        super.setMessage(message);
        return this;
    }

}
