/*
 * Holds a read-only snapshot of a circuit breaker opening: a correlation id, when it opened, the
 * names of the states it moved between, call totals and failure counts by category and by HTTP
 * status. The constructor copies both count maps into sorted maps and wraps them unmodifiable, so
 * later edits to the caller's maps do not show here. toString renders everything as a one-line log
 * summary. Both map arguments must be non-null, because copying a null map throws.
 */
package com.oracle.bmc.circuitbreaker;

import java.io.Serializable;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

public final class CircuitBreakerOpenEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * appendInstant(3) prints a UTC ISO-8601 instant with exactly three fractional digits, so the
     * log shows millisecond precision.
     */
    private static final DateTimeFormatter LOG_TIMESTAMP_FORMATTER =
            new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

    private final String correlationId;
    private final Instant openedAt;
    private final String previousState;
    private final String state;
    private final long totalCalls;
    private final long failedCalls;
    private final Map<FailureCategory, Long> failureCounts;
    private final Map<Integer, Long> httpStatusCounts;

    public enum FailureCategory {
        REMOTE_HTTP,
        DNS,
        CONNECTION,
        TLS,
        TIMEOUT,
        OTHER
    }

    public CircuitBreakerOpenEvent(
            String correlationId,
            Instant openedAt,
            String previousState,
            String state,
            long totalCalls,
            long failedCalls,
            Map<FailureCategory, Long> failureCounts,
            Map<Integer, Long> httpStatusCounts) {
        this.correlationId = correlationId;
        this.openedAt = openedAt;
        this.previousState = previousState;
        this.state = state;
        this.totalCalls = totalCalls;
        this.failedCalls = failedCalls;
        // An EnumMap iterates in declaration order, from REMOTE_HTTP to OTHER, so the printed
        // FailureCounts keep a fixed order.
        EnumMap<FailureCategory, Long> counts = new EnumMap<>(FailureCategory.class);
        counts.putAll(failureCounts);
        this.failureCounts =
                Collections.unmodifiableMap(counts);
        // A TreeMap sorts status codes in ascending order, so the log reads, for example, {404=1,
        // 503=2} however the caller's map was ordered.
        this.httpStatusCounts =
                Collections.unmodifiableMap(new TreeMap<>(httpStatusCounts));
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Instant getOpenedAt() {
        return openedAt;
    }

    public String getPreviousState() {
        return previousState;
    }

    public String getState() {
        return state;
    }

    public long getTotalCalls() {
        return totalCalls;
    }

    public long getFailedCalls() {
        return failedCalls;
    }

    public Map<FailureCategory, Long> getFailureCounts() {
        return failureCounts;
    }

    public Map<Integer, Long> getHttpStatusCounts() {
        return httpStatusCounts;
    }

    @Override
    public String toString() {
        // ObservedFailures is summed from failureCounts, not taken from failedCalls; for example,
        // TIMEOUT=2 and DNS=1 gives 3.
        long observedFailures =
                failureCounts.values().stream().mapToLong(Long::longValue).sum();
        return String.format(
                "CorrelationId - %s; Transition - %s->%s; OpenedAt - %s; ObservedFailures - %d; "
                        + "FailureCounts - %s; HttpStatusCounts - %s",
                correlationId,
                previousState,
                state,
                formatTimestamp(openedAt),
                observedFailures,
                failureCounts,
                httpStatusCounts);
    }

    private static String formatTimestamp(Instant t) {
        // A null openedAt is printed as "null" by String.format and does not throw.
        return t == null ? null : LOG_TIMESTAMP_FORMATTER.format(t);
    }

}
