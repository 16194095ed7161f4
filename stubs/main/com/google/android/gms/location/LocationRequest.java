package com.google.android.gms.location;

/**
 * Ranplasan Play services (app Play services pa sou machin sa yo): ki jan e chak konbyen tan pou
 * bay pozisyon.
 */
public class LocationRequest {

    private final long entèval;

    private LocationRequest(long entèval) { this.entèval = entèval; }

    public long getIntervalMillis() { return entèval; }

    public static class Builder {
        private final long entèval;

        public Builder(int priority, long intervalMillis) { this.entèval = intervalMillis; }

        public LocationRequest build() { return new LocationRequest(entèval); }
    }
}
