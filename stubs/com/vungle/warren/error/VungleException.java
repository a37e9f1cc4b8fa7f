/* Stand-in for the Vungle SDK's VungleException: an SDK error carrying its code. */
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int exceptionCode;

    public VungleException(int exceptionCode, String message) {
        super(message + " (code " + exceptionCode + ")");
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
