package com.google.android.gms.tasks;

/** Ranplasan Play services (app Play services pa sou machin sa yo): koute echèk yon Task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
