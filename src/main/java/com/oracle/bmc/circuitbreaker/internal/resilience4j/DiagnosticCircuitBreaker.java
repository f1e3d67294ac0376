/*
 * Wraps a Resilience4j breaker so that a refused call surfaces as a CallNotAllowedException built
 * by CircuitBreakerDiagnostics, which watches the same breaker and keeps the event of its last
 * opening. acquirePermission runs the breaker's own permission check inside the diagnostics'
 * rejection capture and swaps Resilience4j's exception there. getOpenEvent reads that same
 * diagnostics state, so a refusal and a later query report the same opening.
 */
package com.oracle.bmc.circuitbreaker.internal.resilience4j;

import com.oracle.bmc.circuitbreaker.CallNotAllowedException;
import com.oracle.bmc.circuitbreaker.CircuitBreakerOpenEvent;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;

/**
 * Guards calls with a Resilience4j breaker and turns its refusals into {@link
 * CallNotAllowedException}s that carry the open event.
 *
 * <p>Callers record outcomes on the Resilience4j breaker itself, whose events the diagnostics
 * follow.
 */
public final class DiagnosticCircuitBreaker {
    private final CircuitBreaker circuitBreaker;
    private final CircuitBreakerDiagnostics diagnostics;

    public DiagnosticCircuitBreaker(CircuitBreaker circuitBreaker) {
        // A null breaker throws NullPointerException in the diagnostics.
        this.diagnostics = new CircuitBreakerDiagnostics(circuitBreaker);
        this.circuitBreaker = circuitBreaker;
    }

    /**
     * Throws {@link CallNotAllowedException} when the breaker does not permit a call.
     */
    public void acquirePermission() {
        diagnostics.withRejectionCapture(() -> {
            try {
                // Resilience4j's own check; any CallNotPermittedException is caught below, so
                // callers never see it.
                circuitBreaker.acquirePermission();
            } catch (CallNotPermittedException e) {
                // The capture is removed when withRejectionCapture returns, so the rejection
                // captured for this refusal is taken inside it.
                throw diagnostics.createRejection();
            }
        });
    }

    /**
     * Returns the event of the last opening, or null while there is none.
     */
    public CircuitBreakerOpenEvent getOpenEvent() {
        return diagnostics.getOpenEvent();
    }
}
