// Stand-in for Google Play services' tasks OnCompleteListener (not served for this app's host).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
