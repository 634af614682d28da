// Stand-in for Digits' AuthCallback (not served): the app only declares a field of this type.
package com.digits.sdk.android;

public interface AuthCallback {
}
