// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
package com.digitalpersona.uareu;

/** Failure of a reader or engine call. */
public class UareUException extends Exception {

    public UareUException(String message) {
        super(message);
    }

    public UareUException(String message, Throwable cause) {
        super(message, cause);
    }
}
