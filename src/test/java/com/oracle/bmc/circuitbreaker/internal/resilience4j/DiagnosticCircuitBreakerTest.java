/*
 * Drives a real Resilience4j breaker through recorded successes and failures and checks what a
 * refusal carries: the message, the previous and new state, the call and failure counts, the
 * failure categories, the HTTP status counts and a correlation id shared with getOpenEvent.
 * Further tests cover time-based windows, cause-chain classification, the half-open cycle,
 * clearing on close or reset, and stack traces that follow the breaker config.
 */
package com.oracle.bmc.circuitbreaker.internal.resilience4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.bmc.circuitbreaker.CallNotAllowedException;
import com.oracle.bmc.circuitbreaker.CircuitBreakerOpenEvent;
import com.oracle.bmc.circuitbreaker.CircuitBreakerOpenEvent.FailureCategory;
import com.oracle.bmc.circuitbreaker.HttpStatusProvider;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class DiagnosticCircuitBreakerTest {
    private CircuitBreaker circuitBreaker;
    private DiagnosticCircuitBreaker breaker;

    /**
     * Carries a status and an optional cause, so tests can nest statuses and other failures in a
     * cause chain.
     */
    private static final class StatusException extends RuntimeException
            implements HttpStatusProvider {
        private final int statusCode;

        StatusException(int statusCode, Throwable cause) {
            super(cause);
            this.statusCode = statusCode;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Every test calls this first; it replaces both fields, so one test can restart with a new
     * config.
     */
    private void start(CircuitBreakerConfig.Builder config) {
        circuitBreaker = CircuitBreaker.of("backend", config.build());
        breaker = new DiagnosticCircuitBreaker(circuitBreaker);
    }

    /**
     * The window size is also the minimum number of calls, so no rate is computed until the window
     * is full; the 100 ms open wait and two half-open trial calls are what the half-open test
     * relies on.
     */
    private static CircuitBreakerConfig.Builder countBased(int size, float threshold) {
        return CircuitBreakerConfig.custom()
                .slidingWindowType(SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(size)
                .minimumNumberOfCalls(size)
                .failureRateThreshold(threshold)
                .waitDurationInOpenState(Duration.ofMillis(100))
                .permittedNumberOfCallsInHalfOpenState(2);
    }

    /**
     * Mirrors a guarded call: permission first, which throws if refused, then a null failure
     * records a success and anything else an error.
     */
    private void call(Throwable failure) {
        breaker.acquirePermission();
        if (failure == null) {
            circuitBreaker.onSuccess(1, TimeUnit.MILLISECONDS);
        } else {
            circuitBreaker.onError(1, TimeUnit.MILLISECONDS, failure);
        }
    }

    private CallNotAllowedException refused() {
        return assertThrows(CallNotAllowedException.class, breaker::acquirePermission);
    }

    @Test
    void countBasedOpeningIsCarriedByTheRefusal() {
        start(countBased(4, 75));
        call(new UnknownHostException("slides out"));
        call(null);
        call(new StatusException(503, null));
        call(null);
        assertNull(breaker.getOpenEvent());
        // Window after this call: success, 503, success, 503, still 2/4 = 50%. The timeout then
        // makes it 503, success, 503, timeout = 3/4 = 75%, which opens the breaker; the DNS
        // failure has slid out, so the event shows no DNS.
        call(new StatusException(503, null));
        call(new SocketTimeoutException());

        CallNotAllowedException rejection = refused();
        CircuitBreakerOpenEvent event = rejection.getOpenEvent();
        assertEquals("CircuitBreaker 'backend' is OPEN and does not permit further calls",
                rejection.getMessage());
        assertEquals("CLOSED", event.getPreviousState());
        assertEquals("OPEN", event.getState());
        assertEquals(4, event.getTotalCalls());
        assertEquals(3, event.getFailedCalls());
        assertEquals(Map.of(FailureCategory.REMOTE_HTTP, 2L, FailureCategory.TIMEOUT, 1L),
                event.getFailureCounts());
        assertEquals(Map.of(503, 2L), event.getHttpStatusCounts());
        // The refusal and the stored event name the same opening.
        assertEquals(breaker.getOpenEvent().getCorrelationId(), rejection.getCorrelationId());
    }

    @Test
    void timeBasedWindowDropsOldFailures() throws InterruptedException {
        start(CircuitBreakerConfig.custom()
                .slidingWindowType(SlidingWindowType.TIME_BASED)
                .slidingWindowSize(2)
                .minimumNumberOfCalls(2)
                .failureRateThreshold(100));
        call(new UnknownHostException());
        // Waiting past the 2-second window drops the DNS failure, so the breaker opens on the two
        // connection failures alone; the first failure alone was below the two-call minimum.
        Thread.sleep(2100);
        call(new ConnectException());
        call(new ConnectException());

        CircuitBreakerOpenEvent event = refused().getOpenEvent();
        assertEquals(Map.of(FailureCategory.CONNECTION, 2L), event.getFailureCounts());
        assertEquals(2, event.getFailedCalls());
    }

    @Test
    void causeChainDecidesTheCategory() {
        // deep puts the DNS failure behind 16 wrappers, making it the 17th throwable, and shallow
        // behind 15, making it the 16th; the expected counts show the search reaching the 16th but
        // not the 17th, so shallow counts as DNS and deep as OTHER.
        Throwable deep = new UnknownHostException("17th link");
        Throwable shallow = new UnknownHostException("16th link");
        for (int i = 0; i < 16; i++) {
            deep = new RuntimeException(deep);
            if (i < 15) {
                shallow = new RuntimeException(shallow);
            }
        }
        // Statuses 99, 600 and 0 are not counted, so the search goes on down the chain. The first
        // failure counts as REMOTE_HTTP with 503, taking precedence over the DNS failure below it.
        // The second counts 404, the third counts as CONNECTION, and the IllegalStateException
        // counts as OTHER.
        List<Throwable> failures = List.of(
                new StatusException(99, new StatusException(503, new UnknownHostException())),
                new StatusException(600, new RuntimeException(new StatusException(404, null))),
                new StatusException(0, new ConnectException()),
                new RuntimeException(new SSLHandshakeException("handshake")),
                new SocketTimeoutException(),
                new TimeoutException(),
                new IllegalStateException(),
                shallow,
                deep);
        // With a 100% threshold over a window of nine, the breaker opens only on the ninth
        // failure, so all nine are in the event.
        start(countBased(failures.size(), 100));
        failures.forEach(this::call);

        // Read directly, since no refusal has been requested yet.
        CircuitBreakerOpenEvent event = breaker.getOpenEvent();
        assertEquals(Map.of(
                FailureCategory.REMOTE_HTTP, 2L,
                FailureCategory.CONNECTION, 1L,
                FailureCategory.TLS, 1L,
                FailureCategory.TIMEOUT, 2L,
                FailureCategory.DNS, 1L,
                FailureCategory.OTHER, 2L), event.getFailureCounts());
        assertEquals(Map.of(404, 1L, 503, 1L), event.getHttpStatusCounts());
    }

    @Test
    void halfOpenKeepsTheLastOpeningUntilClosedOrReset() throws InterruptedException {
        start(countBased(2, 50));
        call(new UnknownHostException());
        call(new UnknownHostException());
        CircuitBreakerOpenEvent first = breaker.getOpenEvent();

        // 150 ms exceeds the 100 ms open wait, so the next permission request moves the breaker to
        // HALF_OPEN. The two trial permits are used up, and the third request is refused while the
        // first opening stays current.
        Thread.sleep(150);
        breaker.acquirePermission();
        breaker.acquirePermission();
        CallNotAllowedException halfOpenRejection = refused();
        assertTrue(halfOpenRejection.getMessage().contains("HALF_OPEN"));
        assertEquals(first.getCorrelationId(), halfOpenRejection.getCorrelationId());

        // Both trial calls fail, 2/2 meets the 50% threshold, and the breaker reopens from
        // HALF_OPEN with a new event holding only these two failures.
        circuitBreaker.onError(1, TimeUnit.MILLISECONDS, new StatusException(500, null));
        circuitBreaker.onError(1, TimeUnit.MILLISECONDS, new StatusException(500, null));
        CircuitBreakerOpenEvent second = refused().getOpenEvent();
        assertNotEquals(first.getCorrelationId(), second.getCorrelationId());
        assertEquals("HALF_OPEN", second.getPreviousState());
        assertEquals(Map.of(FailureCategory.REMOTE_HTTP, 2L), second.getFailureCounts());

        // After another wait, two successful trial calls close the breaker, which clears the
        // stored event.
        Thread.sleep(150);
        call(null);
        call(null);
        assertEquals(CircuitBreaker.State.CLOSED, circuitBreaker.getState());
        assertNull(breaker.getOpenEvent());

        call(new UnknownHostException());
        call(new UnknownHostException());
        assertNotNull(breaker.getOpenEvent());
        // Reset also clears an event that is still current.
        circuitBreaker.reset();
        assertNull(breaker.getOpenEvent());
    }

    @Test
    void stackTracesFollowTheBreakerConfig() {
        // A window of one at 100% opens on a single failure.
        start(countBased(1, 100));
        call(new UnknownHostException());
        assertTrue(refused().getStackTrace().length > 0);

        // With writable stack traces turned off in the breaker config, the refusal carries an
        // empty stack trace.
        start(countBased(1, 100).writableStackTraceEnabled(false));
        call(new UnknownHostException());
        assertEquals(0, refused().getStackTrace().length);

        // Built directly without an event, the exception has neither an event nor a correlation
        // id.
        CallNotAllowedException withoutEvent =
                CallNotAllowedException.createCallNotAllowedException("refused", true);
        assertNull(withoutEvent.getOpenEvent());
        assertNull(withoutEvent.getCorrelationId());
    }
}
