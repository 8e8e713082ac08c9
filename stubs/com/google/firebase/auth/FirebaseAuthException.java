// Stand-in for Firebase Auth: why a sign-in or account creation failed.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
