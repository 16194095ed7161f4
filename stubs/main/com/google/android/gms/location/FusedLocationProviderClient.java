/*
 * Locations come only from the platform GPS provider here, unlike the real client, which fuses
 * several sources.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Ranplasan Play services (app Play services pa sou machin sa yo): pozisyon yo soti nan
 * LocationManager Android, founisè GPS la.
 */
public class FusedLocationProviderClient {

    private final LocationManager lm;
    private final Map<LocationCallback, LocationListener> koute = new HashMap<>();

    FusedLocationProviderClient(Context ctx) {
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return new Task<>(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest req, LocationCallback cb, Looper looper) {
        LocationListener l = loc -> cb.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
        koute.put(cb, l);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, req.getIntervalMillis(), 0f, l, looper);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback cb) {
        LocationListener l = koute.remove(cb);
        if (l != null) lm.removeUpdates(l);
        return new Task<>(null, null);
    }
}
