// Stands in for Google Play services' Identity API (Task listener from play-services-tasks).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
