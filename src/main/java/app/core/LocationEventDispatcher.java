/*
 * Static helpers shaped like location listener callbacks, each taking the listener as its first
 * argument. Four of them do nothing. onLocationsChanged forwards a batch to the listener one
 * location at a time.
 */
package app.core;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationListenerCompat;

import java.util.List;

public final class LocationEventDispatcher {
    public static  void onProviderEnabled(final LocationListenerCompat locationListenerCompat, @NonNull final String s) {
    }

    public static  void onProviderDisabled(final LocationListenerCompat locationListenerCompat, @NonNull final String s) {
    }

    public static  void onStatusChanged(final LocationListenerCompat locationListenerCompat, @NonNull final String s, final int n, @Nullable final Bundle bundle) {
    }

    public static void onFlushComplete(final LocationListenerCompat locationListenerCompat, final int n) {
    }

    public static void onLocationsChanged(final LocationListenerCompat locationListenerCompat, @NonNull final List list) {
        // Delivers the locations in list order; an empty list makes no call, and any element that
        // is not a Location throws on the cast.
        for (int i = 0; i < list.size(); ++i) {
            locationListenerCompat.onLocationChanged((Location)list.get(i));
        }
    }
}
