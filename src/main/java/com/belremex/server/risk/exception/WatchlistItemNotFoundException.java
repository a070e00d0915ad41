/*
 * Checked exception with a no-argument form and a form carrying a detail message; it adds no state
 * of its own.
 */
package com.belremex.server.risk.exception;

public class WatchlistItemNotFoundException extends Exception {

    private static final long serialVersionUID = -7195522811351640451L;

    public WatchlistItemNotFoundException() {
    }

    public WatchlistItemNotFoundException(String message) {
        super(message);
    }
}
