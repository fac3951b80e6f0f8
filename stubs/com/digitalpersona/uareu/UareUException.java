/* Stand-in for the fingerprint reader's SDK: see Fmd. */
package com.digitalpersona.uareu;

public class UareUException extends Exception {

    public UareUException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
