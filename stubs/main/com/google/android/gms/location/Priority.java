package com.google.android.gms.location;

/** Ranplasan Play services: presizyon yo mande a. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private Priority() {}
}
