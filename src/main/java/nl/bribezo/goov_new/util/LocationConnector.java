/*
 * Wraps the fused location provider for one activity. It offers a single fresh-enough last
 * location and a stream of updates to one weakly held listener at a time. Both entry points first
 * go through the activity's location permission check. requestUpdates also checks location
 * settings and may have the activity show a resolution dialog. Only after that does it subscribe
 * the shared callback and acquire a partial wake lock. unRequestUpdates releases the wake lock,
 * clears the listener and unsubscribes. The callback calls it itself when the listener has been
 * collected.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import nl.bribezo.goov_new.BaseActivity;

public class LocationConnector {

    private FusedLocationProviderClient mFusedLocationClient;
    LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Null while no subscription exists, including while a settings check is pending. It is held
     * weakly, so the connector does not keep its listener reachable.
     */
    private volatile WeakReference<SimpleLocationListener> simpleListener = null;
    private BaseActivity activity;
    /**
     * This is 20 000 ms, so a fix taken 25 000 ms ago makes getLocation report null.
     */
    private long maxLocationAge = 20L * 1000; // If last known location late than this age, don't use it.
    /**
     * Guards the listener and subscription changes. Because Java monitors are re-entrant, the
     * callback can call unRequestUpdates while holding it.
     */
    private final Object lock = new Object(); // Re-entrant mutex

    private final PowerManager.WakeLock wakeLock;
    private final Exception orphanException;

    public interface SimpleLocationListener {
        /**
         * Call after location changed. Location may be null in case of error.
         * @param location
         */
        void onLocation(Location location);
    }

    /**
     * Adds a failure callback, which requestUpdates calls when location permission is denied.
     */
    public interface FailableLocationListener extends SimpleLocationListener {
        void onLocationFailure();
    }

    /**
     * millis sets both the normal and the fastest update interval, and meters sets the minimum
     * movement between updates, at high-accuracy priority. The request is only built here and is
     * used when updates are requested.
     */
    public LocationConnector(long millis, float meters, BaseActivity b) {
        activity = b;
        final Context ctx = activity.getApplicationContext();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(millis);
        mLocationRequest.setFastestInterval(millis);
        mLocationRequest.setSmallestDisplacement(meters);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                synchronized(lock) {
                    super.onLocationResult(locationResult);
                    Location location = locationResult.getLastLocation();
                    lock.notifyAll();
                    // A result that arrives after unRequestUpdates has cleared the listener is
                    // ignored.
                    if(simpleListener == null) return;
                    SimpleLocationListener listener = simpleListener.get();
                    if (listener == null) {
                        if(orphanException!=null)
                            orphanException.printStackTrace();
                        else
                            Log.w("LocationConnector", "Orphaned connector detected. " +
                                    "Call unRequestUpdates() before its listener become GC-able.");
                        // The listener was collected without unRequestUpdates, so the subscription
                        // and wake lock are ended from inside the callback.
                        unRequestUpdates();
                    } else
                        // Report the current location
                        listener.onLocation(location);
                }
            }
        };
        // Aquire WakeLocks to prevent power saving
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while updates are subscribed. It is acquired when the subscription
        // starts and released by unRequestUpdates.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "goov:LocationConnector");
        // One release in unRequestUpdates ends the lock, however often updates were requested.
        wakeLock.setReferenceCounted(false);
        orphanException = null;
    }

    /**
     * Reports at most one location: the provider's last known fix if it is younger than
     * maxLocationAge and not in the future, otherwise null. If permission is denied, the callback
     * is never called, because only onPermissionGranted is overridden.
     */
    public void getLocation(final SimpleLocationListener callback) {


        activity.checkLocationPermissions(new PermissionHandler("getLocation") {
            @Override
            public void onPermissionGranted() {
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    long locationAge = System.currentTimeMillis()-location.getTime();
                                    if(locationAge < maxLocationAge && locationAge >= 0) {
                                        // Location must be younger than configured age and older than now.
                                        callback.onLocation(location);
                                        return;
                                    }
                                }
                                callback.onLocation(null);
                            }
                        });
            }
        });
    }

    /**
     * If a subscription is already active, only the listener is swapped, and only when it differs;
     * the provider is not touched. Otherwise the location settings are checked first, and the
     * subscription starts only if that check succeeds.
     */
    public void requestUpdates(final SimpleLocationListener listener, final Context context) {
        activity.checkLocationPermissions(new PermissionHandler("requestUpdates"+listener.getClass().getSimpleName()) {
            @Override
            public void onPermissionGranted() {
                if(simpleListener != null) {
                    final SimpleLocationListener prevListener = simpleListener.get();
                    if(prevListener != listener) {
                        Log.d("LocationConnector", "Updates requested for "
                                + listener.toString()
                                + " (replacing "
                                + (prevListener != null
                                ? prevListener.toString()
                                : "gc'd listener")
                                + ")");
                        synchronized(lock) {
                            simpleListener = new WeakReference<>(listener);
                        }
                    }
                } else {
                    Log.d("LocationConnector", "Updates requested for "
                            + listener.toString());
                    synchronized(lock) {
                        // The settings check uses the same request object as the updates, so it
                        // tests exactly what those updates need.
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(mLocationRequest);

                        SettingsClient client = LocationServices.getSettingsClient(context);
                        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                // The listener is set only on success, which is why simpleListener
                                // stays null while the check is pending.
                                simpleListener = new WeakReference<>(listener);
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                        mLocationCallback,
                                        null /* Looper */);
                                wakeLock.acquire();


                                Log.d("LocationConnector", "Location updates on "
                                        + listener.toString());
                            }
                        });
                        // Captures this permission handler so it can be registered with the
                        // activity when a resolution dialog is needed.
                        final PermissionHandler handler = this;
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                int statusCode = ((ApiException) e).getStatusCode();
                                Log.d("LocationConnector", "onLocationFailure: "+statusCode);
                                switch (statusCode) {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        try {
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            ResolvableApiException resolvable = (ResolvableApiException) e;
                                            activity.addPermissionHandler(handler);
                                            // isShowingResolution keeps a second failure from
                                            // opening another dialog while one is showing. The
                                            // handler is registered either way.
                                            if(!activity.isShowingResolution) {
                                                activity.isShowingResolution = true;
                                                resolvable.startResolutionForResult(activity, 2);
                                            }
                                        } catch (IntentSender.SendIntentException | ClassCastException sendEx) {
                                            // Ignore the error.
                                        }
                                        break;
                                    // Any status other than these two is only logged above.
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        Log.e("LocationConnector", "RequestLocationUpdates failed: settings change unavailable");
                                        break;
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onPermissionDenied() {
                // Failure is reported only to listeners that implement FailableLocationListener,
                // and only when no subscription is active. A plain listener hears nothing.
                if(simpleListener == null && listener instanceof FailableLocationListener) {
                    ((LocationConnector.FailableLocationListener) listener).onLocationFailure();
                }
            }
        });
    }

    /**
     * Does nothing when no listener is set, so calling it twice or before subscribing is allowed.
     */
    public void unRequestUpdates() {

        synchronized(lock) {
            if(simpleListener != null) {
                wakeLock.release();
                SimpleLocationListener currentListener = simpleListener.get();
                if(currentListener!=null)
                    Log.d("LocationConnector", "Updates unrequested for "
                        +currentListener.toString());
                simpleListener = null;
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }
}
