// Stand-in for Firebase Auth's FirebaseUser (Firebase is not served for this app's host): the
// user signed in by phone.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
