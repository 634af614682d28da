// Stand-in for Firebase's FirebaseTooManyRequestsException (Firebase is not served for this app's
// host).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
