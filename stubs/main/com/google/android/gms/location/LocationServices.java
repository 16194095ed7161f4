package com.google.android.gms.location;

import android.content.Context;

/**
 * Ranplasan Play services (app Play services pa sou machin sa yo): bay kliyan pozisyon an, ki pase
 * tout bagay bay LocationManager Android.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
        return new FusedLocationProviderClient(ctx);
    }
}
