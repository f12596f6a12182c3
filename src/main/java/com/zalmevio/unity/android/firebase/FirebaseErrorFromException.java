/*
 * Captures an exception and its message. Only a FirebaseAuthException supplies an error code; any
 * other exception gets an empty code.
 */
package com.zalmevio.unity.android.firebase;

import com.google.firebase.auth.FirebaseAuthException;

class FirebaseErrorFromException {
  String errorCode;
  String errorMessage;
  Exception exception;

  FirebaseErrorFromException(Exception exception) {
    this.exception = exception;
    errorCode = (this.exception instanceof FirebaseAuthException) ? ((FirebaseAuthException) this.exception).getErrorCode(): "";
    errorMessage = this.exception.getMessage();
  }
}
