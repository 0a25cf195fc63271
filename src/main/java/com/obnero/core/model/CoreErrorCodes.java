/*
 * Shared numeric error codes for a route connection that is closed or not found.
 */
package com.obnero.core.model;

public class CoreErrorCodes {
    public static final long WS_CONNECTION_TO_ROUTE_IS_CLOSED = 1022;
    public static final long WS_CONNECTION_ROUTE_NOT_FOUND = 1023;
}
