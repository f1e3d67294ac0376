/*
 * Checks the one-line text form of CircuitBreakerOpenEvent and that both of its count maps are
 * required.
 */
package com.oracle.bmc.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.bmc.circuitbreaker.CircuitBreakerOpenEvent.FailureCategory;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CircuitBreakerOpenEventTest {
    private static final Map<FailureCategory, Long> COUNTS =
            Map.of(FailureCategory.REMOTE_HTTP, 3L, FailureCategory.DNS, 1L);

    @Test
    void logLineHasEveryField() {
        // The statuses go in as an unordered HashMap, yet the expected text lists them in
        // ascending code order: 404, 429, 503.
        Map<Integer, Long> statuses = new HashMap<>(Map.of(503, 2L, 404, 1L, 429, 1L));
        CircuitBreakerOpenEvent event = new CircuitBreakerOpenEvent("id-1",
                Instant.parse("2026-01-02T03:04:05.100200Z"), "CLOSED", "OPEN", 10, 4,
                COUNTS, statuses);
        // The 10 passed to the constructor does not appear here, the 4 prints as ObservedFailures,
        // and OpenedAt is cut to milliseconds, so .100200 prints as .100.
        assertEquals("CorrelationId - id-1; Transition - CLOSED->OPEN; "
                + "OpenedAt - 2026-01-02T03:04:05.100Z; ObservedFailures - 4; "
                + "FailureCounts - {REMOTE_HTTP=3, DNS=1}; "
                + "HttpStatusCounts - {404=1, 429=1, 503=2}", event.toString());
    }

    @Test
    void countMapsAreRequired() {
        Instant now = Instant.now();
        // A null failure-count map is refused.
        assertThrows(NullPointerException.class, () -> new CircuitBreakerOpenEvent(
                "id", now, "CLOSED", "OPEN", 1, 1, null, Map.of()));
        // A null HTTP status map is refused as well.
        assertThrows(NullPointerException.class, () -> new CircuitBreakerOpenEvent(
                "id", now, "CLOSED", "OPEN", 1, 1, COUNTS, null));
    }
}
