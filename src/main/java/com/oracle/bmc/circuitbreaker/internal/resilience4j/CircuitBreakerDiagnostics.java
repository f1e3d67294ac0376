/*
 * Subscribes to a Resilience4j circuit breaker's events and files each failure into a bucket keyed
 * by window position, trimming buckets that fall outside the configured sliding window. When the
 * breaker reaches OPEN from CLOSED or HALF_OPEN, it sums the retained buckets into a
 * CircuitBreakerOpenEvent. Every locked entry point first calls refreshWindow, which treats a new
 * Metrics instance as a fresh window and can take the open snapshot even when no transition event
 * was handled. A permission check run through withRejectionCapture lets the call-not-permitted
 * listener build the exception once, and createRejection on that thread then returns that same
 * instance.
 */
package com.oracle.bmc.circuitbreaker.internal.resilience4j;

import com.oracle.bmc.circuitbreaker.CallNotAllowedException;
import com.oracle.bmc.circuitbreaker.CircuitBreakerOpenEvent;
import com.oracle.bmc.circuitbreaker.HttpStatusProvider;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnCallNotPermittedEvent;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnErrorEvent;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnResetEvent;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnSuccessEvent;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * Tracks failures visible in the current Resilience4j window and creates an open-time diagnostic
 * snapshot.
 *
 * <p>The failure window and open event are protected by the instance monitor. A {@link ThreadLocal}
 * keeps the rejection created on the current thread while a permission check runs.
 */
final class CircuitBreakerDiagnostics {
    private final CircuitBreaker circuitBreaker;
    private final CircuitBreakerConfig config;
    /**
     * Keys are ascending window positions, so headMap in prune removes the oldest buckets in one
     * call.
     */
    private final NavigableMap<Long, FailureBucket> failures = new TreeMap<>();
    private final ThreadLocal<RejectionCapture> rejectionCapture = new ThreadLocal<>();

    /**
     * This counts calls in count-based windows only; clear resets it to 0.
     */
    private long callPosition;
    private CircuitBreakerOpenEvent openEvent;
    /**
     * The last observed state and Metrics instance are compared by refreshWindow to detect
     * transitions and new windows.
     */
    private CircuitBreaker.State windowState;
    private CircuitBreaker.Metrics windowMetrics;

    CircuitBreakerDiagnostics(CircuitBreaker circuitBreaker) {
        this.circuitBreaker = Objects.requireNonNull(circuitBreaker, "circuitBreaker");
        this.config = circuitBreaker.getCircuitBreakerConfig();
        // Seeding these from the breaker means the first refreshWindow does not treat the existing
        // metrics as a new window.
        this.windowState = circuitBreaker.getState();
        this.windowMetrics = circuitBreaker.getMetrics();

        // Counters follow the events Resilience4j publishes.
        circuitBreaker.getEventPublisher()
                .onError(event -> recordFailure(event.getThrowable()))
                .onSuccess(event -> recordSuccess())
                .onStateTransition(event -> stateChanged(event.getStateTransition()))
                .onCallNotPermitted(event -> captureRejection())
                .onReset(event -> refreshWindow());
    }

    /**
     * Refreshing first means a move to OPEN that no event has reported yet still yields a
     * snapshot.
     */
    synchronized CircuitBreakerOpenEvent getOpenEvent() {
        refreshWindow();
        return openEvent;
    }

    /**
     * The previous capture is restored afterwards, so a nested check on the same thread keeps the
     * outer one. When there was none, remove leaves the thread with no value. captureRejection
     * only sees this capture if the not-permitted event is published on the calling thread.
     */
    void withRejectionCapture(Runnable permissionCheck) {
        RejectionCapture previous = rejectionCapture.get();
        rejectionCapture.set(new RejectionCapture());
        try {
            permissionCheck.run();
        } finally {
            if (previous == null) {
                rejectionCapture.remove();
            } else {
                rejectionCapture.set(previous);
            }
        }
    }

    private void captureRejection() {
        RejectionCapture capture = rejectionCapture.get();
        if (capture != null && capture.rejection == null) {
            // Keep the first rejection of this permission check so createRejection can return it
            capture.rejection = newRejection();
        }
    }

    CallNotAllowedException createRejection() {
        RejectionCapture capture = rejectionCapture.get();
        // Without a capture, or when no not-permitted event fired, a fresh exception is built
        // instead.
        return capture != null && capture.rejection != null ? capture.rejection : newRejection();
    }

    /**
     * Creates a rejection carrying the breaker's current open event.
     */
    private CallNotAllowedException newRejection() {
        // The open event attached may be null, for example when the breaker was never seen
        // reaching OPEN from CLOSED or HALF_OPEN.
        String message = "CircuitBreaker '" + circuitBreaker.getName()
                + "' is " + circuitBreaker.getState() + " and does not permit further calls";
        return CallNotAllowedException.createCallNotAllowedException(
                message, config.isWritableStackTraceEnabled(), getOpenEvent());
    }

    /**
     * Classification runs outside the lock; only the bucket update is synchronized.
     */
    private void recordFailure(Throwable throwable) {
        Integer statusCode = null;
        CircuitBreakerOpenEvent.FailureCategory category =
                CircuitBreakerOpenEvent.FailureCategory.OTHER;

        // Bound the traversal of the cause chain.
        Throwable current = throwable;
        // This follows at most 16 links of the cause chain and stops early at a null cause. The
        // first link that gives a usable status or a non-OTHER category decides the result.
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            statusCode = current instanceof HttpStatusProvider
                    ? ((HttpStatusProvider) current).getStatusCode()
                    : null;
            // Only codes from 100 to 599 count. A provider returning 503 makes the failure
            // REMOTE_HTTP with status 503, while one returning 0 falls through to type-based
            // classification.
            if (statusCode != null && statusCode >= 100 && statusCode <= 599) {
                category = CircuitBreakerOpenEvent.FailureCategory.REMOTE_HTTP;
                break;
            }
            // Clearing the code here keeps an out-of-range value from being recorded if a later
            // link or the loop end decides the category.
            statusCode = null;
            CircuitBreakerOpenEvent.FailureCategory currentCategory = classify(current);
            if (currentCategory != CircuitBreakerOpenEvent.FailureCategory.OTHER) {
                category = currentCategory;
                break; 
            }
        }

        synchronized (this) {
            // Refreshing before taking a position means a new window restarts callPosition at 0
            // before it is incremented.
            refreshWindow();
            long position = nextPosition();
            prune(position);
            FailureBucket bucket = failures.computeIfAbsent(position, ignored -> new FailureBucket());
            bucket.categories[category.ordinal()]++;
            if (statusCode != null) {
                // A status is recorded only for REMOTE_HTTP failures, since every other path
                // leaves statusCode null.
                bucket.statuses.merge(statusCode, 1L, Long::sum);
            }
        }
    }

    private synchronized void recordSuccess() {
        refreshWindow();
        // Successes add no bucket but still advance callPosition, so in a count-based window old
        // failures slide out after N later calls of any outcome.
        prune(nextPosition());
    }

    private long nextPosition() {
        if (config.getSlidingWindowType() == CircuitBreakerConfig.SlidingWindowType.COUNT_BASED) {
            return ++callPosition;
        }
        // In time-based windows, failures within the same epoch second share one bucket, and the
        // window size is read as seconds.
        return Instant.now().getEpochSecond();
    }

    private synchronized void stateChanged(CircuitBreaker.StateTransition transition) {
        refreshWindow();

        CircuitBreaker.State from = transition.getFromState();
        // The openEvent == null check stops this from replacing a snapshot that refreshWindow just
        // took in the same call, which would carry a different correlation id.
        if (transition.getToState() == CircuitBreaker.State.OPEN
                && circuitBreaker.getState() == CircuitBreaker.State.OPEN
                && openEvent == null
                && (from == CircuitBreaker.State.CLOSED
                        || from == CircuitBreaker.State.HALF_OPEN)) {
            openEvent = snapshot(from, CircuitBreaker.State.OPEN);
        }
    }

    // A new metrics instance marks the beginning of a new observation window.
    private synchronized void refreshWindow() {
        CircuitBreaker.Metrics currentMetrics = circuitBreaker.getMetrics();
        CircuitBreaker.State currentState = circuitBreaker.getState();

        if (currentMetrics != windowMetrics) {
            // When the new window starts in HALF_OPEN, the event from the earlier opening is kept;
            // in any other state it is dropped.
            clear(currentState, currentState != CircuitBreaker.State.HALF_OPEN);
            windowMetrics = currentMetrics;
        }

        // Because clear sets windowState to the current state, this fires only when the Metrics
        // instance is unchanged since the last refresh. It overwrites any existing openEvent.
        if (currentState == CircuitBreaker.State.OPEN
                && (windowState == CircuitBreaker.State.CLOSED
                || windowState == CircuitBreaker.State.HALF_OPEN)) {
            openEvent = snapshot(windowState, currentState);
        }

        windowState = currentState;
    }

    private synchronized void clear(
            CircuitBreaker.State state,
            boolean discardOpenEvent) {
        failures.clear();
        callPosition = 0;
        windowState = state;

        if (discardOpenEvent) {
            openEvent = null;
        }
    }

    private CircuitBreakerOpenEvent snapshot(
            CircuitBreaker.State from, CircuitBreaker.State to) {
        // This prunes to the current position without advancing it; count-based windows use
        // callPosition as it stands.
        prune(config.getSlidingWindowType() == CircuitBreakerConfig.SlidingWindowType.COUNT_BASED
                ? callPosition
                : Instant.now().getEpochSecond());

        Map<CircuitBreakerOpenEvent.FailureCategory, Long> categoryCounts =
                new EnumMap<>(CircuitBreakerOpenEvent.FailureCategory.class);
        Map<Integer, Long> statusCounts = new HashMap<>();

        // Summarize retained entries for the diagnostic event
        for (FailureBucket bucket : failures.values()) {
            for (CircuitBreakerOpenEvent.FailureCategory category
                    : CircuitBreakerOpenEvent.FailureCategory.values()) {
                // Counts are summed across buckets, so TIMEOUT 1 in one bucket and 2 in another
                // gives TIMEOUT=3. Categories with a zero total are left out.
                long count = bucket.categories[category.ordinal()];
                if (count > 0) {
                    categoryCounts.merge(category, count, Long::sum);
                }
            }
            bucket.statuses.forEach((statusCode, count)
                    -> statusCounts.merge(statusCode, count, Long::sum));
        }

        return new CircuitBreakerOpenEvent(
                UUID.randomUUID().toString(),
                Instant.now(),
                from.name(),
                to.name(),
                windowMetrics.getNumberOfBufferedCalls(),
                windowMetrics.getNumberOfFailedCalls(),
                categoryCounts,
                statusCounts);
    }

    private void prune(long currentPosition) {
        // Entries are not pruned while HALF_OPEN.
        if (windowState == CircuitBreaker.State.HALF_OPEN) {
            // While HALF_OPEN, every bucket is kept regardless of position.
            return;
        }
        // For example, with a window size of 100 at position 250, earliest is 151 and buckets
        // keyed 150 or lower are removed.
        long earliest = currentPosition - config.getSlidingWindowSize() + 1;
        failures.headMap(earliest, false).clear();
    }

    /**
     * ConnectException and NoRouteToHostException are subclasses of SocketException, and a
     * SocketTimeoutException is an InterruptedIOException, so it counts as TIMEOUT.
     */
    private static CircuitBreakerOpenEvent.FailureCategory classify(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            return CircuitBreakerOpenEvent.FailureCategory.DNS;
        }
        if (throwable instanceof SSLException) {
            return CircuitBreakerOpenEvent.FailureCategory.TLS;
        }
        if (throwable instanceof InterruptedIOException
                || throwable instanceof TimeoutException) {
            return CircuitBreakerOpenEvent.FailureCategory.TIMEOUT;
        }
        if (throwable instanceof ConnectException
                || throwable instanceof NoRouteToHostException
                || throwable instanceof SocketException) {
            return CircuitBreakerOpenEvent.FailureCategory.CONNECTION;
        }
        return CircuitBreakerOpenEvent.FailureCategory.OTHER;
    }

    /**
     * Failure counts per category and per HTTP status for one window position (a call number for
     * count-based windows, an epoch second for time-based windows).
     */
    private static final class FailureBucket {
        /**
         * Counts are indexed by FailureCategory ordinal.
         */
        private final long[] categories =
                new long[CircuitBreakerOpenEvent.FailureCategory.values().length];
        private final Map<Integer, Long> statuses = new HashMap<>();
    }

    /**
     * Each withRejectionCapture call gets a new instance, which holds the first rejection built
     * during that check.
     */
    private static final class RejectionCapture {
        private CallNotAllowedException rejection;
    }

}
