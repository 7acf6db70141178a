package com.elvalio.itelmobiledialer.protocol.domain;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import logging.Logger;

/** Follows the device's network location while the tab host lives (started by RootActivity). */
public final class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private Location lastLocation;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void stopTracking() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }
}
