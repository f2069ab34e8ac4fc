package com.google.android.gms.tasks;

/**
 * Stand-in for the Google Play services tasks API: OnSuccessListener, told a Task's result.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
