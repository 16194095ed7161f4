package com.google.android.gms.location;

/** Ranplasan Play services (app Play services pa sou machin sa yo): presizyon yo mande a. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private Priority() {}
}
