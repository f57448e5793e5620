/*
 * Delivers one location to a caller's callback. requestLocation registers listeners on the enabled
 * GPS and network providers and starts a 20-second timer. Whichever comes first, a fix from either
 * listener or the TimeoutTask, goes through deliverLocation, which clears the callback so later
 * arrivals are dropped. On timeout the newer last-known location of the two providers is used, or
 * null if there is none. The manager, flags, listeners and timer are instance state, so an
 * instance serves one request at a time.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * LocationFinder helper class allows you to be notified of the user location (in stead of polling)
 */
public class LocationFinder {

    public static abstract class LocationCallback {
        public abstract void onLocation(Location location);
    }

    ;
    /**
     * This is set by requestLocation and cleared after the first delivery.
     */
    LocationCallback callback;
    LocationManager locationManager;
    Timer timeoutTimer;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * request the location. Results are delivered using the callback.
     * returns true if the request was performed.
     */
    public boolean requestLocation(Context context, LocationCallback callback) {

        this.callback = callback;

        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignore) {
        }

        // don't start listeners if no provider is enabled and dep on access permissions
        if (!gpsEnabled && !networkEnabled) {
            // With no provider enabled, the timeout logic runs at once on a new thread, so the
            // callback still receives null even though false is returned.
            new Thread(new TimeoutTask(context)).start();
            return false;
        }
        // Listeners need both fine and coarse permission. Without them none are registered, and
        // the timer below ends up delivering null after 20 seconds.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (gpsEnabled) {
                // Zero minimum time and zero distance ask for updates as soon as possible, and
                // only the first one is used.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }

            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
        }

        timeoutTimer = new Timer();
        // The 20000 ms timeout is cancelled by a listener's fix through deliverLocation.
        timeoutTimer.schedule(new TimeoutTask(context), 20000);
        return true;
    }

    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Stops the timeout, delivers, then unregisters both listeners so no further fix is
            // taken.
            timeoutTimer.cancel();
            deliverLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }
    };

    LocationListener networkListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            deliverLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }
    };

    private void deliverLocation(Location location) {
        if (callback != null) {
            // The field is cleared before the call, so a second delivery from the other listener
            // or the timeout finds null and does nothing.
            LocationCallback current = callback;
            callback = null;
            current.onLocation(location);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
    }

    /**
     * Unregisters both listeners, then falls back to the providers' last-known fixes.
     */
    class TimeoutTask extends TimerTask {
        private Context context;

        public TimeoutTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

            Location gpsLocation = null;
            Location networkLocation = null;
            if (context != null && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsEnabled) {
                    gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (networkEnabled) {
                    networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            // if there are both values use the latest one
            if (gpsLocation != null && networkLocation != null) {
                // The newer fix by time wins, and a tie goes to network; for example, GPS and
                // network both at 1000 ms deliver the network fix.
                if (gpsLocation.getTime() > networkLocation.getTime())
                    deliverLocation(gpsLocation);
                else
                    deliverLocation(networkLocation);
                return;

            }

            if (gpsLocation != null) {
                deliverLocation(gpsLocation);
                return;
            }

            if (networkLocation != null) {
                deliverLocation(networkLocation);
                return;
            }

            // if there is no last known location, deliver null
            deliverLocation(null);
        }
    }
}
