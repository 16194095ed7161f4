package com.google.android.gms.tasks;

/** Ranplasan Play services (app Play services pa sou machin sa yo): koute siksè yon Task. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
