/*
 * Runs four failing calls through a count-based breaker wrapped in DiagnosticCircuitBreaker,
 * reporting each failure straight to the Resilience4j breaker. The fourth failure opens it, so the
 * fifth permission request is refused. The refusal's message and open event are printed, showing
 * the failure categories and status codes seen in the window.
 */
package com.oracle.bmc.circuitbreaker.example;

import com.oracle.bmc.circuitbreaker.CallNotAllowedException;
import com.oracle.bmc.circuitbreaker.HttpStatusProvider;
import com.oracle.bmc.circuitbreaker.internal.resilience4j.DiagnosticCircuitBreaker;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Feeds failing calls to a small count-based breaker until it opens, then prints the refusal of
 * the next call and its open event.
 */
public final class DiagnosticsExample {
    /**
     * The caller's own exception carrying an HTTP status.
     */
    static final class ServiceException extends RuntimeException implements HttpStatusProvider {
        /**
         * Exposed through HttpStatusProvider so the diagnostics can count this status among the
         * HTTP status counts.
         */
        private final int statusCode;

        ServiceException(int statusCode) {
            super("service answered " + statusCode);
            this.statusCode = statusCode;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }
    }

    public static void main(String[] args) {
        // No failure rate is computed until 4 calls are recorded; after the fourth failure the
        // rate is 4/4 = 100%, which meets the 75% threshold, so the breaker opens.
        CircuitBreaker circuitBreaker = CircuitBreaker.of("example", CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(4)
                .minimumNumberOfCalls(4)
                .failureRateThreshold(75)
                .build());
        DiagnosticCircuitBreaker breaker = new DiagnosticCircuitBreaker(circuitBreaker);

        // The mix of two 503 answers, a DNS failure and a read timeout gives the open event
        // several categories and a status count of 503=2.
        List<Exception> failures = List.of(
                new ServiceException(503),
                new UnknownHostException("backend.invalid"),
                new SocketTimeoutException("read timed out"),
                new ServiceException(503));
        for (Exception failure : failures) {
            // Asked before each simulated call, as a real caller would; all four are permitted
            // because the breaker is still closed.
            breaker.acquirePermission();
            System.out.println("Call failed: " + failure);
            // Outcomes go to the Resilience4j breaker itself, with a nominal 10 ms duration; the
            // wrapper only checks permission.
            circuitBreaker.onError(10, TimeUnit.MILLISECONDS, failure);
        }

        try {
            // Expected to throw; the next line runs only if the breaker still lets calls through.
            breaker.acquirePermission();
            System.out.println("Call permitted while " + circuitBreaker.getState());
        } catch (CallNotAllowedException e) {
            System.out.println("Refused: " + e.getMessage());
            // The event comes with the refusal, so no second query of the breaker is needed.
            System.out.println("Open event: " + e.getOpenEvent());
        }
    }
}
