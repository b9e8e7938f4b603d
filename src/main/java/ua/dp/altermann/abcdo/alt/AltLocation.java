package ua.dp.altermann.abcdo.alt;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

public class AltLocation {


    public static final String LOG_TAG = "AltLoc";      // TAG for logs

    Context cntx;                   // Context
    LocationListener locListener;   // Location listener
    LocationManager lm;             // Location manager

    /**
     * Constructor
     *
     * @param cntx        Context
     * @param locListener Location listener
     */
    public AltLocation(Context cntx, LocationListener locListener) {
        this.cntx = cntx;
        this.locListener = locListener;
        // lm is kept until end() sets it to null.
        lm = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Location manager accessor
     *
     * @return Location manager
     */
    public LocationManager getLm() {
        return lm;
    }

    /**
     * Check location provider enable
     *
     * @param provider Provider
     * @return True if provider enabled
     */
    public boolean isEnabled(String provider) {
        AltLog.d(LOG_TAG, "isEnabled(" + provider + ")");
        return lm.isProviderEnabled(provider);
    }

    /**
     * Check any location provider enable
     *
     * @return True if any provider enabled
     */
    public boolean isEnabled() {
        // GPS is checked first, and the network provider is queried only when GPS is off.
        return isEnabledGps() || isEnabledNetwork();
    }

    /**
     * Check GPS provider enable
     *
     * @return True if GPS provider enabled
     */
    public boolean isEnabledGps() {
        return isEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check network provider enable
     *
     * @return True if network provider enabled
     */
    public boolean isEnabledNetwork() {
        return isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Get last location
     *
     * @param provider Provider
     * @return Location
     */
    public Location getLastLocation(String provider) {
        AltLog.d(LOG_TAG, "getLastLocation(" + provider + ")");
        // Check the permissions
        if (ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Null here means neither fine nor coarse permission is granted, because either one is
            // enough to read a cached fix.
            return null;
        }
        // May also be null when the provider holds no cached fix.
        return lm.getLastKnownLocation(provider);
    }

    /**
     * Get last location
     *
     * @return Location
     */
    public Location getLastLocation() {
        Location ll;
        // The GPS fix is preferred. The network fix is used only when GPS has none, and the result
        // is null when neither has one.
        ll = getLastLocationGps();
        if (ll == null) {
            ll = getLastLocationNetwork();
        }
        return ll;
    }

    /**
     * Get last location from GPS provider
     *
     * @return Location
     */
    public Location getLastLocationGps() {
        return getLastLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Get last location from Network provider
     *
     * @return Location
     */
    public Location getLastLocationNetwork() {
        return getLastLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Start location fix
     *
     * @throws AltLocation.Exception
     */
    public void start(String provider, long time, float distance) {
        AltLog.d(LOG_TAG, "start(" + provider + ", " + time + ", " + distance + ")");
        // Requires both fine and coarse permission; if either is missing this throws.
        // AltLocation.Exception is unchecked, so callers get no compile-time reminder to catch it.
        if (ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new AltLocation.Exception("Access denied for LocationManager.requestLocationUpdates(" + provider + ")");
        }
        lm.requestLocationUpdates(provider, time, distance, locListener);
    }

    /**
     * Start location fix
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void start(long time, float distance) {
        // Both providers deliver to the same locListener. If the GPS start throws, the network
        // start is never reached.
        startGps(time, distance);
        startNetwork(time, distance);
    }

    /**
     * Start GPS location fix
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void startGps(long time, float distance) {
        start(LocationManager.GPS_PROVIDER, time, distance);
    }

    /**
     * Start network location fix
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void startNetwork(long time, float distance) {
        start(LocationManager.NETWORK_PROVIDER, time, distance);
    }

    /**
     * Start location fix with params update
     *
     * @param provider Provider
     *                 time     Location min time in millis
     *                 distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void update(String provider, long time, float distance) {
        AltLog.d(LOG_TAG, "update(" + provider + ", " + time + ", " + distance + ")");
        // Clearing first removes all registrations of the shared listener. So update(GPS, ...)
        // also stops any network updates started earlier.
        clear();
        start(provider, time, distance);
    }

    /**
     * Start location fix with params update
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void update(long time, float distance) {
        clear();
        start(time, distance);
    }

    /**
     * Start GPS location fix with params update
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void updateGps(long time, float distance) {
        clear();
        startGps(time, distance);
    }

    /**
     * Start network location fix with params update
     *
     * @param time     Location min time in millis
     * @param distance Location MIN_DISTANCE in meters
     * @throws AltLocation.Exception
     */
    public void updateNetwork(long time, float distance) {
        clear();
        startNetwork(time, distance);
    }

    /**
     * Clear location fix
     */
    public void clear() {
        // removeUpdates drops the listener from every provider. It runs only while lm is set and
        // both permissions are granted; otherwise the call does nothing.
        AltLog.d(LOG_TAG, "clear()");
        // Check lm
        if (lm != null &&
                ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(cntx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Clear updates
            lm.removeUpdates(locListener);
        }
    }

    /**
     * Finalize object completely
     */
    public void end() {
        // After end() lm is null, so every method except clear() throws NullPointerException. The
        // object cannot be restarted.
        clear();
        lm = null;
        locListener = null;
    }


    /**
     * This name shadows java.lang.Exception inside AltLocation. It is a RuntimeException, so
     * start() and update() need no throws clause.
     */
    public static class Exception extends RuntimeException {

        /**
         * Constructs a new {@code Exception} that includes the current stack trace.
         */
        public Exception() {
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace and the
         * specified detail message.
         *
         * @param detailMessage the detail message for this exception.
         */
        public Exception(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace and the
         * specified cause.
         *
         * @param throwable the cause of this exception.
         */
        public Exception(Throwable throwable) {
            super(throwable);
        }

        /**
         * Constructs a new {@code Exception} with the current stack trace, the
         * specified detail message and the specified cause.
         *
         * @param detailMessage the detail message for this exception.
         * @param throwable     the cause of this exception.
         */
        public Exception(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

}
