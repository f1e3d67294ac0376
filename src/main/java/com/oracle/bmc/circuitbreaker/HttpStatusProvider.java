package com.oracle.bmc.circuitbreaker;

/**
 * Supplies an HTTP status code from an exception in the cause chain.
 */
public interface HttpStatusProvider {
    /**
     * Diagnostics treat only values from 100 to 599 as an HTTP status and ignore all others.
     */
    int getStatusCode();
}
