// Stand-in for Firebase Auth's FirebaseAuth (Firebase is not served for this app's host): signs in
// only with the code PhoneAuthProvider made for the credential's verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.check(credential.verificationId, credential.smsCode);
        if (phoneNumber == null) {
            return new Task<>(null, new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
        }
        return new Task<>(new AuthResult(new FirebaseUser(phoneNumber)), null);
    }
}
