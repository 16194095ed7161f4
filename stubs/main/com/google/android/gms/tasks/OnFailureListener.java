package com.google.android.gms.tasks;

/** Ranplasan Play services: koute echèk yon Task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
