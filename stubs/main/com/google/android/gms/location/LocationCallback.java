package com.google.android.gms.location;

/** Ranplasan Play services (app Play services pa sou machin sa yo): resevwa pozisyon yo. */
public class LocationCallback {
    public void onLocationResult(LocationResult result) { }
}
