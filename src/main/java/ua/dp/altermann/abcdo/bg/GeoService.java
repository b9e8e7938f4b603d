/*
 * Watches the device location and fires geo-triggered task actions once the user gets near a
 * target point. Each start intent whose data holds a coordinate pair is queued in intents, and
 * location updates from AltLocation arrive through onLocationChanged. There, each queued target is
 * measured against the fix and is either broadcast to TaskActionReceiver or kept for the next fix.
 * A bound client can cancel pending targets through removeIntent, which shares delQueue with the
 * location callback. The service stops itself once no targets remain, and it switches GPS on only
 * while some target is close.
 */
package ua.dp.altermann.abcdo.bg;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltLocation;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.model.ActionGeo;

public class GeoService extends Service implements LocationListener {
	public static final String LOG_TAG = "GeoService";
	protected Binder binder = new GeoServiceBinder();
	protected AltLocation al;

	/**
	 * Pending geo intents, each carrying "lat"/"lng" string extras taken from the match; only
	 * onLocationChanged removes entries.
	 */
	protected List<Intent> intents = new ArrayList<Intent>();
	/**
	 * Action ids cancelled through removeIntent; any queued intent whose "action_id" appears here
	 * is dropped at the next fix.
	 */
	protected List<Integer> delQueue = new ArrayList<Integer>();
	/**
	 * Tracks whether the precise (GPS plus faster network) mode is active, so the provider set is
	 * only reconfigured when the mode actually changes.
	 */
	protected boolean isGpsEnabled = false;
	protected Config cnf;
	protected int cnf_time = 0;
	protected int cnf_dist = 0;

	public class GeoServiceBinder extends Binder {
		public GeoService getService() {
			return GeoService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AltLog.d(LOG_TAG, "GeoService.onCreate()");
		cnf = Config.getInstance(getApplicationContext());
		// The configured interval is in seconds; multiplying by 1000 gives milliseconds, e.g. 30
		// becomes 30000.
		cnf_time = cnf.getIntervalCheckLoc() * 1000;
		cnf_dist = cnf.getDistanceCheckLoc();
		al = new AltLocation(getApplicationContext(), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AltLog.d(LOG_TAG, "GeoService.onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
		if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
			AltLog.d(LOG_TAG, "    START_FLAG_REDELIVERY");
		}

		if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
			AltLog.d(LOG_TAG, "    START_FLAG_RETRY");
		}

		// startId rides along on the queued intent, so it is still available when the intent is
		// later broadcast.
		intent.putExtra("start_id", startId);
		String data = intent.getStringExtra("data");
		Pattern pattern = Pattern.compile(ActionGeo.PCRE_GEO, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(data);
		// Groups 1 and 2 of the pattern are taken as latitude and longitude; input that does not
		// match is never queued.
		if (matcher.find()) {
			AltLog.d(LOG_TAG, "MATCH: " + matcher.group(1) + " | " + matcher.group(2));
			intent.putExtra("lat", matcher.group(1));
			intent.putExtra("lng", matcher.group(2));
			intents.add(intent);

			// Both fine and coarse permission must be granted. Otherwise the user is told and the
			// whole service stops, which also discards targets already queued.
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Idle mode polls the network provider at twice the configured interval and
				// distance, e.g. 60000 ms when the setting is 30 s.
				al.startNetwork(cnf_time * 2, cnf_dist * 2);
			} else {
				Toast.makeText(getApplicationContext(), R.string.err_permission_location, Toast.LENGTH_LONG).show();
				stopSelf();
			}
		} else if (intents.isEmpty()) {
			stopSelf();
		}

		// START_REDELIVER_INTENT asks the system to hand the same intents back if the process is
		// killed, which rebuilds the queue.
		return GeoService.START_REDELIVER_INTENT;
	}

	/**
	 * Cancellation is deferred: the id is only recorded here and takes effect at the next location
	 * fix.
	 */
	public void removeIntent(int actionId) {
		AltLog.d(LOG_TAG, "GeoService.removeIntent(" + actionId + ")");
		delQueue.add(actionId);
	}

	@Nullable @Override public IBinder onBind(Intent intent) {
		AltLog.d(LOG_TAG, "GeoService.onBind(" + intent + ")");
		return binder;
	}

	@Override public void onRebind(Intent intent) {
		super.onRebind(intent);
		AltLog.d(LOG_TAG, "GeoService.onRebind(" + intent + ")");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AltLog.d(LOG_TAG, "GeoService.onUnbind(" + intent + ")");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AltLog.d(LOG_TAG, "GeoService.onDestroy()");
		// Releases the location listeners held by AltLocation; clearing the reference afterwards
		// makes any later callback fail rather than restart tracking.
		al.end();
		al = null;
	}

	// Great-circle distance between two points, in meters
	protected long calculateTheDistance(double taskLat, double taskLon, double myLat, double myLon) {
		// Earth radius in kilometres; the final result is scaled by 1000 to metres.
		final int R = 6371;

		double r_task_lat = (Math.PI * taskLat) / 180;
		double r_my_lat = (Math.PI * myLat) / 180;
		double r_task_lon = (Math.PI * taskLon) / 180;
		double r_my_lon = (Math.PI * myLon) / 180;

		double cr_task_lat = Math.cos(r_task_lat);
		double cr_my_lat = Math.cos(r_my_lat);
		double sr_task_lat = Math.sin(r_task_lat);
		double sr_my_lat = Math.sin(r_my_lat);
		double cr_delta_lon = Math.cos(r_my_lon - r_task_lon);
		double sr_delta_lon = Math.sin(r_my_lon - r_task_lon);

		// y and x are the numerator and denominator of the central angle's tangent. atan2 keeps
		// this stable for both tiny and near-antipodal separations. Example: two points on the
		// equator 1 degree apart give y = sin 1°, x = cos 1°, so the angle is 0.017453 rad, about
		// 111195 m.
		double y = Math.sqrt(Math.pow(cr_my_lat * sr_delta_lon, 2)
				+
				Math.pow((cr_task_lat * sr_my_lat - sr_task_lat * cr_my_lat * cr_delta_lon), 2)
		);

		double x = sr_task_lat * sr_my_lat + cr_task_lat * cr_my_lat * cr_delta_lon;
		double ad = Math.atan2(y, x);
		return Math.round(R * 1000 * ad);
	}

	@Override
	public void onLocationChanged(Location location) {
		AltLog.d(LOG_TAG, "GeoService.onLocationChanged: " + location);

		if (location != null) {
			boolean isEnableGps = false;
			// The queue is rebuilt rather than edited in place, because removing from intents
			// while iterating it would throw.
			List<Intent> intents_tmp = new ArrayList<Intent>();
			for (Intent intent : intents) {
				if (delQueue.contains(intent.getIntExtra("action_id", 0))) {
					AltLog.d(LOG_TAG, " Cancel: " + intent.getIntExtra("action_id", 0) + ", " + delQueue.toString());
					continue;
				}

				double latTarget = Double.valueOf(intent.getStringExtra("lat"));
				double lngTarget = Double.valueOf(intent.getStringExtra("lng"));
				double length = calculateTheDistance(latTarget, lngTarget, location.getLatitude(), location.getLongitude());
				AltLog.d(LOG_TAG, " Target:  " + latTarget + " x " + lngTarget + ", length:  " + length);
				AltLog.d(LOG_TAG, " Current: " + location.getLatitude() + " x " + location.getLongitude());
				// A hit is broadcast with its class set explicitly to TaskActionReceiver and then
				// dropped from the queue, so each target fires at most once.
				if (length <= cnf.getTargetRadius()) {
					AltLog.d(LOG_TAG, "Target hit :  " + length);
					intent.setClass(getApplicationContext(), TaskActionReceiver.class);
					sendBroadcast(intent);
				} else {
					// A miss still inside the wider GPS radius asks for precise mode. One nearby
					// target is enough to enable it for all.
					if (length < cnf.getTargetRadiusGpsEnable()) {
						isEnableGps = true;
					}
					intents_tmp.add(intent);
				}
			}

			// Swap in the survivors; stopSelf is only a request, so the GPS toggle below still
			// runs on this fix.
			intents.clear();
			intents.addAll(intents_tmp);

			if (intents.isEmpty()) {
				stopSelf();
			}

			if (isEnableGps) {
				if (!isGpsEnabled) {
					AltLog.d(LOG_TAG, "GPS: ENABLE");
					// In precise mode, GPS uses the configured interval and the network provider
					// runs at half of it, e.g. 30000 ms and 15000 ms for a 30 s setting.
					al.clear();
					al.startGps(cnf_time, cnf_dist);
					al.startNetwork(cnf_time / 2, cnf_dist / 2);
					isGpsEnabled = true;
				}
			} else {
				if (isGpsEnabled) {
					AltLog.d(LOG_TAG, "GPS: DISABLE");

					// Leaving precise mode returns the network provider to the doubled idle rate
					// set in onStartCommand.
					al.updateNetwork(cnf_time * 2, cnf_dist * 2);
					isGpsEnabled = false;
				}
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// A toast appears only if AltLocation reports itself usable after the change, not for
		// every provider that toggles.
		if (al.isEnabled()) {
			Toast
					.makeText(getApplicationContext(), R.string.geo_service_enabled, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (!al.isEnabled()) {
			Toast
					.makeText(getApplicationContext(), R.string.geo_service_disabled, Toast.LENGTH_SHORT)
					.show();
		}


	}
}
