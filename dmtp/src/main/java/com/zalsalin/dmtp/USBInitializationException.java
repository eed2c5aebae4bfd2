/*
 * Checked exception built from a message, a cause, or both, each passed straight to Exception.
 */
package com.zalsalin.dmtp;

public class USBInitializationException extends Exception {

    public USBInitializationException(String message) {
        super(message);
    }

    public USBInitializationException(Throwable cause) {
        super(cause);
    }

    public USBInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
