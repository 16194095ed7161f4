package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Ranplasan Play services (app Play services pa sou machin sa yo): pozisyon yon livrezon. */
public class LocationResult {

    private final List<Location> pozisyon;

    private LocationResult(List<Location> pozisyon) { this.pozisyon = pozisyon; }

    public static LocationResult create(List<Location> locations) { return new LocationResult(locations); }

    public Location getLastLocation() {
        return pozisyon.isEmpty() ? null : pozisyon.get(pozisyon.size() - 1);
    }
}
