/*
 * Severity levels for internal logging, declared from TRACE through ERROR.
 */
package cn.galvevio.api.data.logging;

public enum InternalLogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
