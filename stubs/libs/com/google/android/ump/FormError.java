// Stand-in for the User Messaging Platform's FormError (com.google.android.ump, not served by any
// registry).
package com.google.android.ump;

public class FormError {
    static final int INVALID_OPERATION = 3;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
