package com.oracle.bmc.circuitbreaker;

/**
 * Unchecked rejection for a breaker that does not permit a call. The open event is optional, so
 * getOpenEvent and getCorrelationId may return null.
 */
public class CallNotAllowedException extends RuntimeException {
    private final CircuitBreakerOpenEvent openEvent;

    private CallNotAllowedException(String message, boolean shouldPreserveStack, CircuitBreakerOpenEvent openEvent) {
        // There is no cause and suppression is disabled. The stack trace is filled in only when
        // shouldPreserveStack is true.
        super(message, null, false, shouldPreserveStack);
        this.openEvent = openEvent;
    }

    public static CallNotAllowedException createCallNotAllowedException(
            String message, boolean shouldPreserveStack) {
        /*
            The caller does not provide a diagnostic event.
            The should preserve stack flag controls whether a stack trace is written.
         */
        return new CallNotAllowedException(message, shouldPreserveStack, null);
    }

    public static CallNotAllowedException createCallNotAllowedException(
            String message, boolean shouldPreserveStack, CircuitBreakerOpenEvent openEvent) {
        /*
            The caller provides a diagnostic event describing why the circuit opened.
            The should preserve stack flag controls whether a stack trace is written.
         */
        return new CallNotAllowedException(message, shouldPreserveStack, openEvent);
    }

    public CircuitBreakerOpenEvent getOpenEvent() {
        return openEvent;
    }

    public String getCorrelationId() {
        return openEvent == null ? null : openEvent.getCorrelationId();
    }
}
