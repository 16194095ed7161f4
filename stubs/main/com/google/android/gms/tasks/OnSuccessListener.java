package com.google.android.gms.tasks;

/** Ranplasan Play services: koute siksè yon Task. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
