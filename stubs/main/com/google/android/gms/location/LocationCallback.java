package com.google.android.gms.location;

/** Ranplasan Play services: resevwa pozisyon yo. */
public class LocationCallback {
    public void onLocationResult(LocationResult result) { }
}
