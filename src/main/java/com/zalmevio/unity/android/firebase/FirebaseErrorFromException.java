package com.zalmevio.unity.android.firebase;

import com.google.firebase.auth.FirebaseAuthException;

import java.util.Objects;

class FirebaseErrorFromException {
  String errorCode;
  String errorMessage;
  Exception exception;

  FirebaseErrorFromException(Exception exception) {
    this.exception = exception;
    // Only FirebaseAuthException supplies an error code; any other exception gets "".
    errorCode = (this.exception instanceof FirebaseAuthException) ? Objects.requireNonNull((FirebaseAuthException) this.exception).getErrorCode(): "";
    errorMessage = this.exception.getMessage();
  }
}
