package com.drasavio.mobile.net;

/**
 * A failed control-plane call. {@link #errorCode()} is the error code, or
 * {@code generic} when none was given.
 */
public final class ApiException extends Exception {
    private final String errorCode;

    public ApiException(String errorCode) {
        super(errorCode);
        // A null or empty code becomes "generic", but the exception message keeps the value as
        // given.
        this.errorCode = errorCode == null || errorCode.isEmpty() ? "generic" : errorCode;
    }

    public String errorCode() {
        return errorCode;
    }

    /**
     * Any throwable that is not an ApiException, including a null one, maps to "connectionFailed".
     */
    public static String codeOf(Throwable error) {
        return error instanceof ApiException ? ((ApiException) error).errorCode() : "connectionFailed";
    }
}
